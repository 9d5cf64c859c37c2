/*
 * Turns a bitmap that still has its one-pixel nine-patch border into a NinePatch. The constructor
 * copies the pixels into a byte array and asks native code for the chunk. It checks that chunk
 * with NinePatch.isNinePatchChunk and, if valid, crops the border and builds the NinePatch. The
 * getters return null unless the flag checks they use passed.
 */
package com.lg.appadvisor.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;

public class NativeNinePatch {
	private native byte[] getNinePatchChunkJNI(byte buffer[], int width, int height);
	
	private final String name = "image.9.png";
	private byte[] chunk;
	private NinePatch ninePatchImage;
	private Bitmap image, finalImage;
	private boolean isValidChunk = false, isValidNinePatch = false;
	
	 static {
		 System.loadLibrary("nativeninepatch");
	 }
	
	public NativeNinePatch(Bitmap _image)
	{
		try
		{
			image = _image;
			// Sized from rowBytes rather than width, so any row padding fits; a 10x10 ARGB_8888
			// bitmap has 40 row bytes and needs 400.
			ByteBuffer buffer = ByteBuffer.allocate(image.getHeight() * image.getRowBytes());
			image.copyPixelsToBuffer(buffer);
			chunk = getNinePatchChunkJNI(buffer.array(), image.getWidth(), image.getHeight());
			/* Verify that its a 9 patch chunk */
			isValidChunk = NinePatch.isNinePatchChunk(chunk);
			if (isValidChunk) {
				/* Crop off the 1px nine-patch border */
				finalImage = Bitmap.createBitmap(image, 1, 1, image.getWidth() - 2, image.getHeight() - 2, null, false);
				if (finalImage != null) {
					/* Construct the ninepatch image */
					ninePatchImage = new NinePatch(finalImage, chunk, name);
					isValidNinePatch = true;
				} else {
					ninePatchImage = null;
				}
			}
		}
		catch(Exception e)
		{
			// Any failure leaves both flags false, so getNinePatch and getNinePatchDrawable return
			// null.
			isValidNinePatch = false;
			isValidChunk = false;
		}
	}
	
	public NinePatchDrawable getNinePatchDrawable(Resources res)
	{
		return isNinePatch() ? new NinePatchDrawable(res, ninePatchImage) : null;
	}
	
	public NinePatch getNinePatch()
	{
		return isNinePatch() ? ninePatchImage : null;
	}
	
	public boolean isNinePatch()
	{
		return isValidChunk && isValidNinePatch;
	}
	
	public byte[] getNinePatchChunk()
	{
		return isValidChunk ? chunk : null;
	}
	
	/**
	 * Not gated by the flags; it is null when the chunk was invalid.
	 */
	public Bitmap getCroppedBitmap()
	{
		return finalImage;
	}
}
