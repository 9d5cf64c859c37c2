/*
 * Serializable value holder for one top list of apps as the screens receive it. It carries the
 * country, phone model and language the list was fetched for, the apps, an optional banner, and
 * either an error message or history details when it is an older list. Each setter stores the
 * given reference as is and each getter returns it, so lists handed in or out are shared, not
 * copied. Nothing checks that the fields agree with each other.
 */
package com.lg.appadvisor.util;

import java.io.Serializable;
import java.util.ArrayList;

public class TopList implements Serializable {

    /**
     * Kept at 1 so serialized instances remain readable while the fields stay compatible. Each
     * non-null held Country, App, HistoryItem or Banner must itself be serializable, or writing an
     * instance throws NotSerializableException.
     */
    private static final long serialVersionUID = 1L;
    private Country country;
    private ArrayList<App> appList;
    private ArrayList<HistoryItem> historyList;
    private HistoryItem currentHistoryItem;
    private boolean isHistoric;
    private String phoneModelNumber;
    private String listErrorMessage;
    private String historyDate;
    private String language;
    private Banner banner;
    
    public void setErrorMessage(String _listErrorMessage) {
        listErrorMessage = _listErrorMessage;

    }

    public void setCountry(Country _country) {
        country = _country;
    }

    public void setHistoryList(ArrayList<HistoryItem> _historyList) {
        historyList = _historyList;

    }

    public void setAppList(ArrayList<App> _appList) {
        appList = _appList;

    }

    public void setIsHistoricList(boolean _isHistoric) {
        isHistoric = _isHistoric;
    }

    public void setCurrentHistoryItem(HistoryItem _currentHistoryItem) {
        currentHistoryItem = _currentHistoryItem;
    }

    public void setModel(String _phoneModelNumber) {
        phoneModelNumber = _phoneModelNumber;
    }

    public void setHistoryDate(String _historyDate) {
        historyDate = _historyDate;
    }

    public void setLanguage(String _language) {
        language = _language;
    }

    public String getLanguage() {
        return language;
    }

    public Country getCountry() {
        return country;
    }

    public ArrayList<HistoryItem> getHistoryList() {
        return historyList;
    }

    public ArrayList<App> getAppList() {
        return appList;
    }

    /**
     * Any non-null message counts as an error, even an empty string; only setErrorMessage(null)
     * clears it.
     */
    public boolean hasError() {
        return (listErrorMessage != null);
    }

    public String getError() {
        return listErrorMessage;
    }

    /**
     * False until setIsHistoricList is called, since a boolean field starts false.
     */
    public boolean isHistoricList() {
        return isHistoric;
    }

    public HistoryItem getCurrentHistoryItem() {
        return currentHistoryItem;
    }

    public String getModel() {
        return phoneModelNumber;
    }

    public String getHistoryDate() {
        return historyDate;
    }

    
    public void setBanner(Banner banner) {
        this.banner = banner;
    }

    public Banner getBanner() {
        return banner;
    }

    /**
     * True once a non-null banner is set; setBanner(null) makes it false again.
     */
    public boolean  hasBanner(){
        return banner != null;
    }
    
    
}
