/*
 * Turns a workout type number into a display name through a fixed table. Numbers 1 to 71 and 3000
 * have names, and any other number gives an empty string.
 */
package com.solberix.tracker.lifestyle;

public class HealthKitWorkoutInfo {

    public static String getNameWithHkType(int typeNumber) {

        // Stays empty when no case matches, since the switch has no default; callers can test the
        // length to tell a known type from an unknown one.
        String name = "";

        switch (typeNumber) {
            // Numbers 1 to 57 follow alphabetical order of name, ending at Yoga.
            case 1:
                name = "American Football";
                break;
            case 2:
                name = "Archery";
                break;
            case 3:
                name = "Australian Football";
                break;
            case 4:
                name = "Badminton";
                break;
            case 5:
                name = "Baseball";
                break;
            case 6:
                name = "Basketball";
                break;
            case 7:
                name = "Bowling";
                break;
            case 8:
                name = "Boxing";
                break;
            case 9:
                name = "Climbing";
                break;
            case 10:
                name = "Cricket";
                break;
            case 11:
                name = "Cross Training";
                break;
            case 12:
                name = "Curling";
                break;
            case 13:
                name = "Cycling";
                break;
            case 14:
                name = "Dance";
                break;
            case 15:
                name = "Dance Inspired Training";
                break;
            case 16:
                name = "Elliptical";
                break;
            case 17:
                name = "Equestrian Sports";
                break;
            case 18:
                name = "Fencing";
                break;
            case 19:
                name = "Fishing";
                break;
            case 20:
                name = "Functional Strength Training";
                break;
            case 21:
                name = "Golf";
                break;
            case 22:
                name = "Gymnastics";
                break;
            case 23:
                name = "Handball";
                break;
            case 24:
                name = "Hiking";
                break;
            case 25:
                name = "Hockey";
                break;
            case 26:
                name = "Hunting";
                break;
            case 27:
                name = "Lacrosse";
                break;
            case 28:
                name = "Martial Arts";
                break;
            case 29:
                name = "Mind And Body";
                break;
            case 30:
                name = "Mixed Metabolic Cardio Training";
                break;
            case 31:
                name = "Paddle Sports";
                break;
            case 32:
                name = "Play";
                break;
            case 33:
                name = "Preparation And Recovery";
                break;
            case 34:
                name = "Racquetball";
                break;
            case 35:
                name = "Rowing";
                break;
            case 36:
                name = "Rugby";
                break;
            case 37:
                name = "Running";
                break;
            case 38:
                name = "Sailing";
                break;
            case 39:
                name = "Skating Sports";
                break;
            case 40:
                name = "Snow Sports";
                break;
            case 41:
                name = "Soccer";
                break;
            case 42:
                name = "Softball";
                break;
            case 43:
                name = "Squash";
                break;
            // Stair Climbing here and Stairs at 68 are separate numbers with separate names.
            case 44:
                name = "Stair Climbing";
                break;
            case 45:
                name = "Surfing Sports";
                break;
            case 46:
                name = "Swimming";
                break;
            case 47:
                name = "Table Tennis";
                break;
            case 48:
                name = "Tennis";
                break;
            case 49:
                name = "Track And Field";
                break;
            case 50:
                name = "Traditional Strength Training";
                break;
            case 51:
                name = "Volleyball";
                break;
            case 52:
                name = "Walking";
                break;
            case 53:
                name = "Water Fitness";
                break;
            case 54:
                name = "Water Polo";
                break;
            case 55:
                name = "Water Sports";
                break;
            case 56:
                name = "Wrestling";
                break;
            case 57:
                name = "Yoga";
                break;
            // A second, mostly alphabetical run starts here at Barre, so names from 58 on do not
            // continue the order of 1-57.
            case 58:
                name = "Barre";
                break;
            case 59:
                name = "Core Training";
                break;
            case 60:
                name = "Cross Country Skiing";
                break;
            case 61:
                name = "Downhill Skiing";
                break;
            case 62:
                name = "Flexibility";
                break;
            case 63:
                name = "High Intensity Interval Training";
                break;
            case 64:
                name = "Jump Rope";
                break;
            case 65:
                name = "Kickboxing";
                break;
            case 66:
                name = "Pilates";
                break;
            case 67:
                name = "Snowboarding";
                break;
            case 68:
                name = "Stairs";
                break;
            case 69:
                name = "Step Training";
                break;
            case 70:
                // Walk pace comes before run pace, breaking the alphabetical order of this second
                // run.
                name = "Wheelchair Walk Pace";
                break;
            case 71:
                name = "Wheelchair Run Pace";
                break;
            // 3000 is the only number above 71 with a name.
            case 3000:
                name = "Other";
                break;
        }
        // Names are returned exactly as written in the table, as fixed English text with
        // capitalized words and spaces.
        return name;
    }

}
