/*
 * Holds one pregnancy outcome (baby name, weight, height, gender code, note and delivery status)
 * and moves it between JSON, another instance, an XML backup fragment and a localized one-line
 * summary. getJSONDetails writes the same six keys that setDetailsFromJSONObject reads, so its
 * output can be loaded back. The summary takes one of two paths. Delivery status 1 gives a fixed
 * message. Any other status gives a birthday heading followed only by the parts whose values are
 * set.
 */
package com.solberix.tracker.container;

import android.content.Context;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.HeightUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PregnancyInfo {

    private float babyWeight;
    private float babyHeight;
    private int babyGender;
    private String babyName;
    private String babyNote;
    private int deliveryStatus;

    /**
     * Starts with empty strings and zero numbers, so name and note are non-null until a setter, a
     * copy or a JSON load replaces them.
     */
    public PregnancyInfo() {

        setDetails("", 0, 0, 0, "", 0);

    }

    /**
     * A null object leaves every field untouched. Missing keys become "" for strings and 0 for
     * numbers, so an absent weight or height is stored as 0 and fails the
     * "> 0" checks in the summary.
     */
    public void setDetailsFromJSONObject(JSONObject detailInfo) {
        if (detailInfo != null) {
            babyName = detailInfo.optString("baby_name");
            babyWeight = (float) detailInfo.optDouble("baby_weight", 0);
            babyHeight = (float) detailInfo.optDouble("baby_height", 0);
            babyGender = detailInfo.optInt("baby_gender");
            babyNote = detailInfo.optString("baby_note");
            deliveryStatus = detailInfo.optInt("delivery_status");
        }
    }

    /**
     * The parameter order is name, weight, height, gender, note, status, which differs from the
     * order of the fields and of the JSON keys, so check positions when calling.
     */
    public void setDetails(String babyName, float babyWeight, float babyHeight, int babyGender, String babyNote, int deliveryStatus) {
        this.babyName = babyName;
        this.babyWeight = babyWeight;
        this.babyHeight = babyHeight;
        this.babyGender = babyGender;
        this.babyNote = babyNote;
        this.deliveryStatus = deliveryStatus;
    }

    /**
     * Copies all six values through the other instance's getters. A null argument leaves this
     * instance unchanged.
     */
    public void copyDetails(PregnancyInfo pi) {
        if (pi != null) {
            this.babyName = pi.getBabyName();
            this.babyWeight = pi.getBabyWeight();
            this.babyHeight = pi.getBabyHeight();
            this.babyGender = pi.getBabyGender();
            this.babyNote = pi.getBabyNote();
            this.deliveryStatus = pi.getDeliveryStatus();
        }
    }

    /**
     * The float fields go through put(String, double), so they are widened to double in the JSON.
     * Null is returned only when a put throws JSONException.
     */
    public JSONObject getJSONDetails() {

        JSONObject object;
        try {
            object = new JSONObject();
            object.put("baby_weight", babyWeight);
            object.put("baby_gender", babyGender);
            object.put("baby_note", babyNote);
            object.put("baby_height", babyHeight);
            object.put("baby_name", babyName);
            object.put("delivery_status", deliveryStatus);
            return object;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Each optional part carries its own trailing separator. For example, with status 0, gender 2
     * and no weight, height or note, the result is the heading, then ": ", then the boy label,
     * then ", ". With every part empty it is the heading followed by a single space.
     */
    public String getPregnancyInfoSummary(Context ctx) {

        String summary;

        // delivery status 1 means miscarried
        if (deliveryStatus == 1) {
            summary = ctx.getString(R.string.pregnancy_miscarried);
        } else {

            String birthday;

            String name = this.babyName;
            String gender;
            // getGenderString gives a label only for codes 1 to 3. Code 0 or a negative code
            // leaves the gender part empty.
            if (babyGender > 0) {
                gender = getGenderString(ctx);
                String genderFormatter = ", ";
                gender += genderFormatter;
            } else {
                gender = "";
            }

            String weight;
            // Zero or a negative weight, which is also what a missing JSON key produces, is left
            // out of the summary. Formatting is left to TemperatureWeightUtils.
            if (babyWeight > 0) {

                weight = TemperatureWeightUtils.getBabyWeightStringForUI(babyWeight);

                String weightFormatter = ", ";
                weight += weightFormatter;
            } else {
                weight = "";
            }

            String height;
            // Builds the number, a space, the unit abbreviation from ctx, then ", ". A height of 0
            // is omitted in the same way as weight.
            if (babyHeight > 0) {
                height = HeightUtils.getHeightForString(babyHeight);
                String heightFormatter = " ";
                height += heightFormatter;

                String heightUnit = HeightUtils.getHeightUnitAbbr(ctx);
                height += heightUnit;

                String heightFormatter2 = ", ";
                height += heightFormatter2;
            } else {
                height = "";
            }

            String note;
            if (this.babyNote.length() > 0) {
                note = this.babyNote;
            } else {
                note = "";
            }

            // Decides whether the heading is followed by ": " or by a single space.
            boolean hasDetails = (gender.length() > 0 || weight.length() > 0 || height.length() > 0 || note.length() > 0);

            // Both headings are read through CommonUtils' shared context rather than the ctx
            // argument. A null or empty name selects the resource that takes no name.
            if (name != null && name.length() > 0) {
                birthday = CommonUtils.getCommonContext().getString(R.string.name_birthday_text, name);
            } else {
                birthday = CommonUtils.getCommonContext().getString(R.string.birthday_text);
            }

            summary = birthday + ((hasDetails == true) ? ": " : " ");
            summary += gender;
            summary += weight;
            summary += height;
            summary += note;

        }

        return summary;
    }

    public float getBabyWeight() {
        return babyWeight;
    }

    public float getBabyHeight() {
        return babyHeight;
    }

    public int getBabyGender() {
        return babyGender;
    }

    public String getBabyName() {
        return babyName;
    }

    public String getBabyNote() {
        return babyNote;
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setBabyWeight(float wt) {
        babyWeight = wt;
    }

    public void setBabyHeight(float ht) {
        babyHeight = ht;
    }

    public void setBabyGender(int gnd) {
        babyGender = gnd;
    }

    public void setBabyName(String bn) {
        babyName = bn;
    }

    public void setBabyNote(String nt) {
        babyNote = nt;
    }

    public void setDeliveryStatus(int status) {
        deliveryStatus = status;
    }

    /**
     * Name and note are wrapped in CDATA so that markup characters in them stay as text. Numbers
     * use Java's default string form, so a weight of 3.5 is written as "3.5".
     */
    public String getXMLBackupString() {

        String pregnancyInfoString = "\t\t\t<pregnancy_info>\n" +
                "\t\t\t\t<baby_weight>" + babyWeight + "</baby_weight>\n" +
                "\t\t\t\t<baby_gender>" + babyGender + "</baby_gender>\n" +
                "\t\t\t\t<baby_note><![CDATA[" + babyNote + "]]></baby_note>\n" +
                "\t\t\t\t<baby_height>" + babyHeight + "</baby_height>\n" +
                "\t\t\t\t<baby_name><![CDATA[" + babyName + "]]></baby_name>\n" +
                "\t\t\t\t<delivery_status>" + deliveryStatus + "</delivery_status>\n" +
                "\t\t\t</pregnancy_info>\n";

        return pregnancyInfoString;
    }

    /**
     * Maps 1 to girl, 2 to boy and 3 to both. Any other code returns "".
     */
    private String getGenderString(Context ctx) {
        String gender = "";
        switch (babyGender) {
            case 2:
                gender = ctx.getString(R.string.pregnancy_gender_boy);
                break;
            case 1:
                gender = ctx.getString(R.string.pregnancy_gender_girl);
                break;
            case 3:
                gender = ctx.getString(R.string.pregnancy_gender_both);
                break;

        }

        return gender;
    }

}
