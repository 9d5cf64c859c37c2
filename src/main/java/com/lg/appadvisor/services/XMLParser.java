/*
 * Turns XML strings from the server into the app's model objects by DOM parsing. parseCountries
 * builds one Country per country element from its child elements. parseAdviseList builds a TopList
 * holding language, country, phone model, optional history data, apps and an optional banner. Both
 * look first for an error element: countries then yields null, while the advise list yields an
 * empty TopList carrying the error text. getInstance hands out one shared instance, and its
 * current context goes into each HistoryItem built.
 */
package com.lg.appadvisor.services;

import android.content.Context;

import com.lg.appadvisor.util.App;
import com.lg.appadvisor.util.Banner;
import com.lg.appadvisor.util.Country;
import com.lg.appadvisor.util.HistoryItem;
import com.lg.appadvisor.util.TopList;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser {
	
	/**
	 * Single shared instance; its context is replaced on every getInstance call.
	 */
	private static XMLParser xmlParser;
	private Context context;
	
	private final String xmlTopList_languageTag 			= "language";
	private final String xmlTopList_countryTag 				= "country";
	private final String xmlTopList_phoneTag 				= "phone";
	private final String xmlTopList_historic_listTag 		= "historic_list";
	private final String xmlTopList_itemTag 				= "item";
	private final String xmlTopList_appTag 					= "app";
	private final String xmlTopList_error 					= "error";
	private final String xmlTopList_history_dateTag			= "history_date";
	private final String xmlTopList_history_IDTag			= "history_id";
	
	private final String xmlTopList_bannerTag							= "banner";
	private final String xmlTopList_bannerIDTag							= "id";
	private final String xmlTopList_bannerClickActionTag				= "click_action";
	private final String xmlTopList_bannerImageUrlTag					= "image_url";
	private final String xmlTopList_bannerPageUrlTag					= "page_url";
	private final String xmlTopList_bannerTranslationIdTag				= "translation_id";
	
	
	public XMLParser() {
		super();
	}
	
	/**
	 * Creates the instance on first use and sets the given context every time, so later parses use
	 * the most recent caller's context.
	 */
	public static XMLParser getInstance(Context _context) {
		if(xmlParser == null)
			xmlParser = new XMLParser();
		
		xmlParser.setContext(_context);
		
		return xmlParser;
	}
	
	public void setContext(Context _context) {
		context = _context;
	}
	
	/**
	 * Parses the Countries XML file
	 * @param xmlCountryiesData
	 */
	public ArrayList<Country> parseCountries(String xmlCountryiesData) throws ParserConfigurationException, SAXException, IOException {
		ArrayList<Country> countriesArray = new ArrayList<Country>();
		
		// Turns off resolution of external general and parameter entities where the parser
		// supports it. If a setFeature call throws, the exception is ignored and any remaining
		// call is skipped.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Keep external entities from being resolved
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser
		}
        DocumentBuilder countriesBuilder = dbf.newDocumentBuilder();
        InputSource countriesInputSource = new InputSource();
        countriesInputSource.setCharacterStream(new StringReader(xmlCountryiesData));

        // Malformed XML makes parse throw SAXException, which goes to the caller.
        Document countryiesDom = countriesBuilder.parse(countriesInputSource);
        
        if(!hasError(countryiesDom)) {
	        String xmlCountryItemTag = "country";
	
	    	// getElementsByTagName searches the whole tree, so country elements at any depth are
	    	// collected in document order.
	    	NodeList countryNodes = countryiesDom.getElementsByTagName(xmlCountryItemTag);
	    	
	    	for(int x=0; x < countryNodes.getLength(); x++) {
	    		NodeList countryNodeItems = countryNodes.item(x).getChildNodes();
	    		
	    		Country country = new Country();
	    		
	    		for(int y=0; y < countryNodeItems.getLength(); y++) {
	    			Node countryNodeItem = countryNodeItems.item(y);
	    			
	    			// Only element children become fields, so whitespace between tags is skipped;
	    			// each child's name and full text go to Country.setValue, for example code and
	    			// DE.
	    			if(countryNodeItem.getNodeType() == Node.ELEMENT_NODE) {
	    				String nodeName = countryNodeItem.getNodeName();
	    				String nodeValue = countryNodeItem.getTextContent();
	    				
	    				country.setValue(nodeName, nodeValue);
	    			}
	    		}
	    		
	    		countriesArray.add(country);
	    	}
	    	
	    	return countriesArray;
        } else {
        	// Null rather than an empty list signals a server error.
        	return null;
        }
	}
	
	
	/**
	 * Parses the Advise XML file
	 * @param xmlAdviseData
	 */
	public TopList parseAdviseList(String xmlAdviseData) throws ParserConfigurationException, SAXException, IOException {
		TopList adviseList 	= new TopList();
		// Turns each exact <br /> into a newline before parsing so it reads as text rather than an
		// element; other spellings such as <br/> do not match the pattern.
		xmlAdviseData 		= xmlAdviseData.replaceAll("\\<br \\/\\>", "\n");
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Keep external entities from being resolved
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser
		}
        DocumentBuilder adviseBuilder = dbf.newDocumentBuilder();
        InputSource adviseInputSource = new InputSource();
        adviseInputSource.setCharacterStream(new StringReader(xmlAdviseData));

        Document adviseDom = adviseBuilder.parse(adviseInputSource);

        
        if(!hasError(adviseDom)) {
	        // Each of these four tags must exist and hold text, because the first text node of the
	        // first element is taken; otherwise item(0) yields null and a NullPointerException
	        // reaches the caller.
	        String languageCode = adviseDom.getElementsByTagName(xmlTopList_languageTag).item(0).getChildNodes().item(0).getNodeValue();
	        String countryCode = adviseDom.getElementsByTagName(xmlTopList_countryTag).item(0).getChildNodes().item(0).getNodeValue();
	        String phone = adviseDom.getElementsByTagName(xmlTopList_phoneTag).item(0).getChildNodes().item(0).getNodeValue();
	        String historic_list = adviseDom.getElementsByTagName(xmlTopList_historic_listTag).item(0).getChildNodes().item(0).getNodeValue();
	        boolean historicList = false;
	        
	        // Only the exact text true turns on history.
	        if(historic_list.equals("true"))
	        	historicList = true;
	        else
	        	historicList = false;
	        
	        HistoryItem currentHistory = new HistoryItem(context);
	        if(historicList) {
	        	// history_date and history_id are read only for historic lists, and must then be
	        	// present.
	        	currentHistory.setDate(adviseDom.getElementsByTagName(xmlTopList_history_dateTag).item(0).getChildNodes().item(0).getNodeValue());
	        	currentHistory.setID(adviseDom.getElementsByTagName(xmlTopList_history_IDTag).item(0).getChildNodes().item(0).getNodeValue());
	        }
	        
	        // Both lists search the whole document, so item and app elements are gathered wherever
	        // they sit.
	        NodeList historyNodes 	= adviseDom.getElementsByTagName(xmlTopList_itemTag);
	        NodeList appNodes 		= adviseDom.getElementsByTagName(xmlTopList_appTag);
	        
	        ArrayList<HistoryItem> history 	= new ArrayList<HistoryItem>();
	        ArrayList<App> toplist 			= new ArrayList<App>();
	        
	        if(historyNodes != null) {
		        for(int x=0; x < historyNodes.getLength(); x++) {
		        	HistoryItem historyItem = new HistoryItem(context);
		        	
		        	NodeList histroyFieldNodes = historyNodes.item(x).getChildNodes();
		        	for(int y=0; y < histroyFieldNodes.getLength(); y++) {
		        		Node dateOrIdNode = histroyFieldNodes.item(y);
		        		if(dateOrIdNode.getNodeType() == Node.ELEMENT_NODE) {
		        			// Each child element's name and full text content go to
		        			// HistoryItem.setFeild.
		        			historyItem.setFeild(dateOrIdNode.getNodeName(), dateOrIdNode.getTextContent());
		        		}
		        	}
		        	history.add(historyItem);
		        }
	        }
	        
	        for(int x=0; x < appNodes.getLength(); x++) {
	        	App app = new App();
	        	
	        	NodeList appFieldNodes = appNodes.item(x).getChildNodes();
	        	for(int y=0; y < appFieldNodes.getLength(); y++) {
	        		Node appFieldNode = appFieldNodes.item(y);
	        		if(appFieldNode.getNodeType() == Node.ELEMENT_NODE) {
	        			// App fields take only the first child node's value rather than the full
	        			// text, and an empty element passes null.
	        			Node appValueNode = appFieldNode.getChildNodes().item(0);
	        			
	        			if(appValueNode != null)
	        				app.setFeild(appFieldNode.getNodeName(), appValueNode.getNodeValue());
	        			else
	        				app.setFeild(appFieldNode.getNodeName(), null);
	        		}
	        	}
	        	toplist.add(app);
	        }
	        
	        
	        // A banner counts only when its first element has more than one child node; an empty
	        // or whitespace-only banner has at most one and is skipped.
	        if(adviseDom.getElementsByTagName(xmlTopList_bannerTag).getLength() > 0 &&
	        		adviseDom.getElementsByTagName(xmlTopList_bannerTag).item(0).getChildNodes().getLength() > 1) { //If banner exists and has content.
	        	Banner banner = new Banner();
	    		
	    		banner.setId(getBannerChildValue(adviseDom, xmlTopList_bannerIDTag));
	    		
	    		// A missing tag gives an empty string here, so the click action is parsed only
	    		// when present; non-numeric text throws NumberFormatException.
	    		String clickAction = getBannerChildValue(adviseDom, xmlTopList_bannerClickActionTag);
	    		if (!clickAction.equals("")) {
	    			banner.setClickAction(Integer.parseInt(clickAction));
	    		}
	    		
	    		banner.setImageUrl(
	    				getBannerChildValue(adviseDom, xmlTopList_bannerImageUrlTag)
	    		);
	    		
	    		banner.setPageUrl(
	    				getBannerChildValue(adviseDom, xmlTopList_bannerPageUrlTag)
	    		);
	    		
	    		banner.setTranslationId(
	    				getBannerChildValue(adviseDom, xmlTopList_bannerTranslationIdTag)
	    		);
	    		
	    		adviseList.setBanner(banner);
	        }
			
			
			
	        Country country = new Country();
	        country.setCode(countryCode);
	        adviseList.setCountry(country);
	        adviseList.setLanguage(languageCode);
	        adviseList.setModel(phone);
	        adviseList.setIsHistoricList(historicList);

	        // The current history item is attached only for historic lists and is left unset
	        // otherwise.
	        if(historicList) {
	        	adviseList.setCurrentHistoryItem(currentHistory);
	        }
	    	
	        adviseList.setHistoryList(history);
	        adviseList.setAppList(toplist);
      
	        return adviseList;
	    } else {
	    	// On the error path the app list is set to an empty list rather than left unset, and
	    	// the error element's text is stored alongside it.
	    	adviseList = new TopList();
	    	adviseList.setAppList(new ArrayList<App>());
	    	adviseList.setErrorMessage(getErrorMessage(adviseDom));
	    	
	    	return adviseList;
	    }
	    
	}
	
	/**
	 * Scans only the direct children of the first banner element and returns the first child value
	 * of the first match. A missing tag, or any exception such as a match with no child, gives an
	 * empty string.
	 */
	private String getBannerChildValue(Document adviseDom, String nodeName) {
		try {
			NodeList bannerTags = adviseDom.getElementsByTagName(xmlTopList_bannerTag).item(0).getChildNodes();
			
			Node tag;
			for (int i = 0; i < bannerTags.getLength(); i++) {
				tag = bannerTags.item(i);
				
				if(tag.getNodeName().equals(nodeName)) {
					return tag.getChildNodes().item(0).getNodeValue();
				}
			}
		} catch (Exception e) {
			return "";
		}
		
		return "";
	}
	
	/**
	 * True when an error element exists anywhere in the document, whatever it contains.
	 */
	private boolean hasError(Document document) {
		Node errorNode = document.getElementsByTagName(xmlTopList_error).item(0);
		
		if(errorNode == null)
			return false;
		else
			return true;
	}
	
	/**
	 * Called only after hasError found the element, so item(0) is present; returns all of its
	 * text.
	 */
	private String getErrorMessage(Document document) {
		return document.getElementsByTagName(xmlTopList_error).item(0).getTextContent();
	}
}
