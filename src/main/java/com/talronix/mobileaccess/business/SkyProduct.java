/*
 * Describes one selectable product with a title, a description, a drawable resource and an integer
 * identifier. getItems builds the fixed list of five products shown for selection, and
 * getProductTypeForProduct maps a product label string to the same ProductType codes that getItems
 * assigns. Both methods are static; instances carry only display data set through the setters.
 */
package com.talronix.mobileaccess.business;

import com.talronix.mobileaccess.R;

import java.util.ArrayList;

public class SkyProduct {
    private String description;
    private String title;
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

    public void SetIdentifier(int newValue)
    {
        this.identifier = newValue;
    }

    public int getIdentifier()
    {
        return this.identifier;
    }

    /**
     * Builds a new list on every call, in the order school, business, both, municipal and other.
     * The school and combined entries share the schoolhouse image, and the other three share the
     * briefcase image. Each title starts with three spaces.
     */
    public static ArrayList<SkyProduct> getItems()
    {
        ArrayList<SkyProduct> results = new ArrayList<SkyProduct>();
        SkyProduct schoolMgmt = new SkyProduct();
        schoolMgmt.setTitle("   School Management");
        schoolMgmt.setDescription("Family, Student, and Teacher Access");
        schoolMgmt.SetIdentifier(ProductType.STUDENT);
        schoolMgmt.setDrawable(R.drawable.schoolhouse_image);
        results.add(schoolMgmt);

        SkyProduct businessMgmt = new SkyProduct();
        businessMgmt.setTitle("   Business Management");
        businessMgmt.setDescription("Employee Access");
        businessMgmt.SetIdentifier(ProductType.FINANCE);
        businessMgmt.setDrawable(R.drawable.briefcase_image);
        results.add(businessMgmt);

        SkyProduct studentAndBusinessMgmt = new SkyProduct();
        studentAndBusinessMgmt.setTitle("   Student and Business Management");
        studentAndBusinessMgmt.setDescription("Family, Student, Teacher, and Employee Access");
        studentAndBusinessMgmt.SetIdentifier(ProductType.STUDENTANDBUSINESS);
        studentAndBusinessMgmt.setDrawable(R.drawable.schoolhouse_image);
        results.add(studentAndBusinessMgmt);

        SkyProduct municipalMgmt = new SkyProduct();
        municipalMgmt.setTitle("   Municipal Management");
        municipalMgmt.setDescription("Municipal Access");
        municipalMgmt.SetIdentifier(ProductType.MUNICIPAL);
        municipalMgmt.setDrawable(R.drawable.briefcase_image);
        results.add(municipalMgmt);

        SkyProduct otherMgmt = new SkyProduct();
        otherMgmt.setTitle("   Other Management");
        otherMgmt.setDescription("Other Access");
        otherMgmt.SetIdentifier(ProductType.OTHER);
        otherMgmt.setDrawable(R.drawable.briefcase_image);
        results.add(otherMgmt);

        return results;
    }

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setTitle(String newValue)
    {
        this.title = newValue;
    }

    /**
     * The codes run from 1 to 5; 0 is never assigned and is what getProductTypeForProduct returns
     * for an unknown label.
     */
    public interface ProductType{

        public static final int
                STUDENT = 1,
                FINANCE = 2,
                STUDENTANDBUSINESS = 3,
                MUNICIPAL = 4,
                OTHER = 5;
    }


    /**
     * Only the capitalised or all-lowercase spellings listed here match. "STUDENT", "Student and
     * business" and "finance" all return 0, and "Business" maps to FINANCE. A null label throws
     * NullPointerException from the switch.
     */
    public static int getProductTypeForProduct(String product) {
        switch (product) {
            case "Student":
            case "student":
                return ProductType.STUDENT;
            case "Business":
            case "business":
                return ProductType.FINANCE;
            case "Student And Business":
            case "student and business":
                return ProductType.STUDENTANDBUSINESS;
            case "Municipal":
            case "municipal":
                return ProductType.MUNICIPAL;
            case "Other":
            case "other":
                return ProductType.OTHER;
            default:
                return 0;
        }
    }
}
