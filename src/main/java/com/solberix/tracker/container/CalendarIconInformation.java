/*
 * Holds one calendar icon entry and round-trips four of its fields through a semicolon-separated
 * string. The button title is set only by the five-argument constructor and is not part of the
 * string form.
 */
package com.solberix.tracker.container;

public class CalendarIconInformation {

    private String itemID;
    private String imageName;
    private String type;
    private String displayText;
    private String buttonTitle;

    public CalendarIconInformation(String itemId, String icon_image_name, String type, String description, String button_title) {
        this.type = type;
        this.itemID = itemId;
        this.imageName = icon_image_name;
        this.displayText = description;
        this.buttonTitle = button_title;
    }

    public CalendarIconInformation(String string) {
        if (string != null && string.length() > 0) {
            String[] values = string.split(";");
            // Any other part count leaves every field null. String.split drops trailing empty
            // parts, so "a;b;c;" yields three values and is rejected, while "a;b;c;d" fills all
            // four fields.
            if (values.length == 4) {
                this.itemID = values[0];
                this.imageName = values[1];
                this.type = values[2];
                this.displayText = values[3];
            }
        }
    }

    public String getStringSummary() {
        // Null fields print as "null". A field that itself contains ";" produces more than four
        // parts, which the parsing constructor rejects.
        return itemID + ";" + imageName + ";" + type + ";" + displayText;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getType() {
        return type;
    }

    public String getImageName() {
        return imageName;
    }

    public String getItemID() {
        return itemID;
    }
}
