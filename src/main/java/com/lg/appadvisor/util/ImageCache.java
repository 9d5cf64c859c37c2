package com.lg.appadvisor.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.ImageView;

import com.lg.appadvisor.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Process-wide image cache. Bitmaps live in imageStore and are also saved as private PNG files
 * keyed by URL.
 */
public class ImageCache{

	private static ImageCache mInstance = null;
	private HashMap< String, Bitmap > imageStore = new HashMap< String, Bitmap >();

	//making it impossible to clone this object
	public Object clone() throws CloneNotSupportedException{
		throw new CloneNotSupportedException();
	}

	//getting the instance of this class, creating it if need be
	public static synchronized ImageCache getInstance(){

		if( mInstance == null ){
			mInstance = new ImageCache();
		}
		return mInstance;

	}
	
	/**
	 * Uses R.drawable.app_icon as the placeholder.
	 */
	public void setIconToView(String key, ImageView view){
		setIconToView(key, view, R.drawable.app_icon);
	}

	//setting the bitmap associated with the key to the imageView
	public void setIconToView(String key, ImageView view, int placeHolderResource)
	{
		Bitmap image = imageStore.get(key);
		
		//setting the image to be the cached one or the placeholder
		if(image != null){
		view.setImageBitmap(image);
		}else{
			Bitmap bitmap = deserializeFromFile(key, view.getContext());
			
			if(bitmap != null){
				view.setImageBitmap(bitmap);
			}else{
				view.setImageResource(placeHolderResource);
			}
		}
	}
	
	//setting the bitmap associated with the key to the imageView
	public void set9PatchBitmapToView(String key, ImageView view, Resources res)
	{
		//checking to make sure the bitmap exists
		Bitmap cachedBitmap = imageStore.get(key);
		
		if(cachedBitmap == null){
			cachedBitmap = deserializeFromFile(key, view.getContext());
		}
		
		if(cachedBitmap!=null){
			// Only keys ending in ".9.png" are tried as nine-patch. A null drawable falls back to
			// the plain bitmap.
			if(key.endsWith(".9.png")){
				NinePatchDrawable ninePatchBitmap = new NativeNinePatch(cachedBitmap).getNinePatchDrawable(res);
				if(ninePatchBitmap != null)
				{
					view.setImageDrawable(ninePatchBitmap);
				}else{
					view.setImageBitmap(cachedBitmap);
				}
			}else{
				view.setImageBitmap(cachedBitmap);
			}
		}
	}

	//keeps the icons to download
	private String icons[];

	//sets the array of strings that represent the icons that are needed to download
	public void setIconsToDownload(String _icons[]){
		icons = _icons;
	}
	
	//cache the icons that aren't in memory yet
	public void cache(android.content.Context context)
	throws Exception{
		for(int x =0; x<icons.length; x++)
		{
			if(icons[x] != null &&  !imageStore.containsKey(icons[x]))
			{
				cacheImage(icons[x], 0, context);
			}
		}
	}

	//uses java.net and java.io to bring in the actual icon
	private void cacheImage(String url, int currentRetrys, android.content.Context context) 
	throws Exception
	{
		if(url != null && context != null)
		{
			if(currentRetrys<=3)
			{
				try
				{
					final URL aURL = new URL(Settings.getImageURL()+url);
					final HttpURLConnection conn = (HttpURLConnection)aURL.openConnection();
					conn.setDoInput(true);
					conn.connect();
					final InputStream is = conn.getInputStream();
					final Bitmap bm = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();

					imageStore.put(url, bm);
					serializeToFile(url, bm, context);
				}catch(Exception e){cacheImage(url, currentRetrys+1, context);}
			}
		}
	}
	
	//uses java.net and java.io to bring in the actual banner
		public void cacheBanner(android.content.res.Resources res, int bannerHeight, Rect bannerPadding, String url, android.content.Context context) 
		throws Exception
		{
			if(url != null && context != null)
			{
					try
					{
						final URL aURL = new URL(Settings.getImageURL()+url);
						final HttpURLConnection conn = (HttpURLConnection)aURL.openConnection();
						conn.setDoInput(true);
						conn.connect();
						final InputStream is = conn.getInputStream();
						final Bitmap bm = BitmapFactory.decodeStream(is);
						is.close();
						conn.disconnect();

						imageStore.put(url, bm);
						serializeToFile(url, bm, context);
					}catch(Exception e){}
			}
		}

	//function that writes the bitmap to a private file as a PNG
	private void serializeToFile(String url, android.graphics.Bitmap icon, android.content.Context context)
	throws IOException
	{
		if(url!=null && icon!=null && context!=null)
		{
			try
			{
			//building the file name from the url of the image
			String fileName = url.replace('/', '@');
			// Removes any earlier copy before writing the new PNG.
			context.deleteFile(fileName);
			
			FileOutputStream fstream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			icon.compress(Bitmap.CompressFormat.PNG, 100, fstream);
			fstream.close();
			}catch(Exception e){}
		}
	}

	//retriving the bitmap from the file system if it's there
	private Bitmap deserializeFromFile(String url, android.content.Context context)
	{
		// Returns null when the file is missing or unreadable, or when either argument is null.
		Bitmap bitmap = null;
		if(url!=null && context!=null)
		{
			try{
				FileInputStream fstream = context.openFileInput(url.replace('/', '@'));
				bitmap = BitmapFactory.decodeStream(fstream);
				fstream.close();
			}catch(Exception e){
				bitmap = null;
			}
		}
		return bitmap;
	}
}
