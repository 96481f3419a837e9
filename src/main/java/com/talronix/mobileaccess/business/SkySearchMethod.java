/*
 * Describes one way of searching for a school district, with a description, a drawable resource
 * and an identifier from SearchType. getItems builds the three options in a fixed order: by
 * location, by postal code and by name. Each option's description starts with three spaces.
 * Callers match a chosen option through getIdentifier rather than by its position in the list.
 */
package com.talronix.mobileaccess.business;

import com.talronix.mobileaccess.R;

import java.util.ArrayList;

public class SkySearchMethod {
    private String description;
    private int drawable;
    private int identifier;

    public void setDescription(String newValue)
    {
        this.description = newValue;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setIdentifier(int newValue)
    {
        this.identifier = newValue;
    }
    public int getIdentifier() {
        return this.identifier;
    }

    /**
     * The codes are 1 to 3, in the same order getItems lists them.
     */
    public interface SearchType{
        public static final int LOCATION = 1;
        public static final int POSTAL = 2;
        public static final int NAME = 3;
    }

    /**
     * Builds a new list on every call, so changes made to one returned list do not affect later
     * calls.
     */
    public static ArrayList<SkySearchMethod> getItems()
    {
        ArrayList<SkySearchMethod> results = new ArrayList<SkySearchMethod>();
        SkySearchMethod locationSearchMethod = new SkySearchMethod();
        locationSearchMethod.setDescription("   By Location");
        locationSearchMethod.setIdentifier(SearchType.LOCATION);
        locationSearchMethod.setDrawable(R.drawable.geo);
        results.add(locationSearchMethod);

        SkySearchMethod postalSearchMethod = new SkySearchMethod();
        postalSearchMethod.setDescription("   By Postal Code");
        postalSearchMethod.setIdentifier(SearchType.POSTAL);
        postalSearchMethod.setDrawable(R.drawable.mail);
        results.add(postalSearchMethod);

        SkySearchMethod nameSearchMethod = new SkySearchMethod();
        nameSearchMethod.setDescription("   By School District");
        nameSearchMethod.setIdentifier(SearchType.NAME);
        nameSearchMethod.setDrawable(R.drawable.school);
        results.add(nameSearchMethod);

        return results;
    }

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }


}
