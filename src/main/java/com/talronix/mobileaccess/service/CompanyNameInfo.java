/*
 * Holds one district entry and moves it between two forms: a SOAP reply object, read by
 * Parse(SoapObject), and an Intent, written by getIntent and read back by Parse(Intent). Both
 * Intent methods use the same extra keys, so renaming one key breaks the round trip. The getters
 * and setters expose the fields, and getDescription turns city and state into a display line.
 */
package com.talronix.mobileaccess.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.ksoap2.serialization.SoapObject;

/**
 * Simple object to store all company name information
 */
public class CompanyNameInfo {
    private String name;
    /**
     * Numeric host id taken from the hostID property. It is 0 when read from an Intent that lacks
     * it.
     */
    private int host;
    private String studentURL;
    private String financeURL;
    private String city;
    private String zip;
    private String state;
    private String hostType;
    private boolean allowStudent;
    private boolean allowFinance;

    public CompanyNameInfo(SoapObject soap){
        Parse(soap);
    }
    public CompanyNameInfo(Intent data){
        Parse(data);
    }
    public Intent getIntent(Context context, Class<?> cls){
        // Keys follow the field names, not the SOAP property names, so the host is stored as
        // "host" rather than "hostID".
        Intent intent = new Intent(context, cls);
        intent.putExtra("name", name);
        intent.putExtra("host", host);
        intent.putExtra("studentURL", studentURL);
        intent.putExtra("financeURL", financeURL);
        intent.putExtra("city", city);
        intent.putExtra("zip", zip);
        intent.putExtra("state", state);
        intent.putExtra("hostType", hostType);
        intent.putExtra("allowStudent", allowStudent);
        intent.putExtra("allowFinance", allowFinance);
        return intent;
    }
    public void Parse(Intent data){
        this.name = data.getStringExtra("name");
        // Missing extras give null strings, host 0, and false for both allow flags.
        this.host = data.getIntExtra("host", 0);
        this.studentURL = data.getStringExtra("studentURL");
        this.financeURL = data.getStringExtra("financeURL");
        this.city = data.getStringExtra("city");
        this.zip = data.getStringExtra("zip");
        this.state = data.getStringExtra("state");
        this.hostType = data.getStringExtra("hostType");
        this.allowStudent = data.getBooleanExtra("allowStudent", false);
        this.allowFinance = data.getBooleanExtra("allowFinance", false);
    }
    private String getSoapString(SoapObject soap, String propertyName){
        // The property is turned to text, and an empty element, which prints as anyType{}, becomes
        // an empty string.
        String value = soap.safeGetProperty(propertyName).toString();
        if ("anyType{}".equals(value))
        {
            value = "";
        }
        return value;
    }
    public void Parse(SoapObject soap){
        // Before Lollipop the properties are read through getSoapString, and from Lollipop on
        // getPrimitivePropertyAsString is used. Both branches fill the same fields from the same
        // property names.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.name = getSoapString(soap, "name");
            // Integer.parseInt throws NumberFormatException if hostID is empty or not a number, so
            // a bad entry fails the whole parse.
            this.host = Integer.parseInt(getSoapString(soap, "hostID"));
            this.studentURL = getSoapString(soap, "studentURL");
            this.financeURL = getSoapString(soap, "financeURL");
            this.city = getSoapString(soap, "city");
            this.zip = getSoapString(soap, "zip");
            this.state = getSoapString(soap, "state");
            this.hostType = getSoapString(soap, "hostType");
            // Boolean.parseBoolean yields true only for "true" in any case. Values such as "1",
            // "yes" or an empty string all give false.
            this.allowStudent = Boolean.parseBoolean(getSoapString(soap, "allowStu"));
            this.allowFinance = Boolean.parseBoolean(getSoapString(soap, "allowFin"));
        }else{
            this.name = soap.getPrimitivePropertyAsString("name");
            this.host = Integer.parseInt(soap.getPrimitivePropertyAsString("hostID"));
            this.studentURL = soap.getPrimitivePropertyAsString("studentURL");
            this.financeURL = soap.getPrimitivePropertyAsString("financeURL");
            this.city = soap.getPrimitivePropertyAsString("city");
            this.zip = soap.getPrimitivePropertyAsString("zip");
            this.state = soap.getPrimitivePropertyAsString("state");
            this.hostType = soap.getPrimitivePropertyAsString("hostType");
            this.allowStudent = Boolean.parseBoolean(soap.getPrimitivePropertyAsString("allowStu"));
            this.allowFinance = Boolean.parseBoolean(soap.getPrimitivePropertyAsString("allowFin"));
        }
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getHost() {
        return host;
    }

    public void setHost(int host) {
        this.host = host;
    }

    public String getStudentURL() {
        return studentURL;
    }
    public void setStudentURL(String studentURL) {
        this.studentURL = studentURL;
    }
    public String getFinanceURL() {
        return financeURL;
    }
    public void setFinanceURL(String financeURL) {
        this.financeURL = financeURL;
    }
    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = city;
    }
    public String getZip() {
        return zip;
    }
    public void setZip(String zip) {
        this.zip = zip;
    }
    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }
    public String getHostType() {
        return hostType;
    }
    public void setHostType(String hostType) {
        this.hostType = hostType;
    }
    public boolean isAllowStudent() {
        return allowStudent;
    }
    public void setAllowStudent(boolean allowStudent) {
        this.allowStudent = allowStudent;
    }
    public boolean isAllowFinance() {
        return allowFinance;
    }
    public void setAllowFinance(boolean allowFinance) {
        this.allowFinance = allowFinance;
    }

    /**
     * Gets the description for district
     */
    public String getDescription() {
        // City "Alton" and state "IL" give "Alton, IL", and an empty city gives just "IL". An
        // empty or null state gives an empty string even when a city is set.
        if (city != null && city.length() > 0 && state != null && state.length() > 0) {
            return String.format("%s, %s", city, state);
        } else if (state != null && state.length() > 0) {
            return state;
        }
        return "";
    }
}
