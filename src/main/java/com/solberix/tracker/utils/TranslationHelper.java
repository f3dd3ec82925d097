/*
 * Maps an English label for a symptom, a flow level or a mood to the matching string resource,
 * which the Context returns in its current locale. A single static method walks an if-else chain
 * of case-insensitive comparisons and stops at the first key that matches. Text that matches no
 * key comes back unchanged, so a caller can pass any label and still get text to show. Only
 * Context.getString is called, and only on a match.
 */
package com.solberix.tracker.utils;

import android.content.Context;

import com.solberix.tracker.R;

public class TranslationHelper {
    /**
     * inDB must not be null. context is read only when a key matches, so an unmatched label never
     * reaches the resources.
     */
    public static String getTranslation(String inDB, Context context){
        // This is the default result, the input itself, kept when no branch below matches. For
        // example, "Headache" (no trailing s) is not a key and comes back as "Headache".
        String translated = inDB;

        // A null inDB throws NullPointerException here, on the first comparison. Matching ignores
        // case but not spacing: "BACKACHES" matches, while " Backaches" with a leading space falls
        // through and is returned as given.
        if (inDB.equalsIgnoreCase("Backaches")){
            translated = context.getString(R.string.activity_symptoms_backaches);
        }else if (inDB.equalsIgnoreCase("Bloating")){
            translated = context.getString(R.string.activity_symptoms_bloating);
        }else if (inDB.equalsIgnoreCase("Bodyaches")){
            translated = context.getString(R.string.activity_symptoms_bodyaches);
        }else if (inDB.equalsIgnoreCase("Cramps")){
            translated = context.getString(R.string.activity_symptoms_cramps);
        }else if (inDB.equalsIgnoreCase("Headaches")){
            translated = context.getString(R.string.activity_symptoms_headaches);
        }else if (inDB.equalsIgnoreCase("Flow Notes")){
            translated = context.getString(R.string.activity_symptoms_flow);
        }else if (inDB.equalsIgnoreCase("Tender Breasts")){
            translated = context.getString(R.string.activity_symptoms_tender_breasts);
        }else if (inDB.equalsIgnoreCase("Neckaches")){
            translated = context.getString(R.string.activity_symptoms_neckaches);
        }else if (inDB.equalsIgnoreCase("Nausea")){
            translated = context.getString(R.string.activity_symptoms_nausea);
        }else if (inDB.equalsIgnoreCase("Acne")){
            translated = context.getString(R.string.activity_symptoms_acne);
        }else if (inDB.equalsIgnoreCase("Insomnia")){
            translated = context.getString(R.string.activity_symptoms_insomnia);
        } else if (inDB.equalsIgnoreCase("Cravings (Sweets)")){
            translated = context.getString(R.string.activity_symptoms_sweet);
        }else if (inDB.equalsIgnoreCase("Cravings (Salty)")){
            translated = context.getString(R.string.activity_symptoms_salty);
        }else if (inDB.equalsIgnoreCase("Dizziness")){
            translated = context.getString(R.string.activity_symptoms_dizziness);
        }else if (inDB.equalsIgnoreCase("Constipation")){
            translated = context.getString(R.string.activity_symptoms_constipation);
        }else if (inDB.equalsIgnoreCase("Indigestion")){
            translated = context.getString(R.string.activity_symptoms_indigestion);
        }else if (inDB.equalsIgnoreCase("Joint Pains")){
            translated = context.getString(R.string.activity_symptoms_joint);
        }else if (inDB.equalsIgnoreCase("Swollen Legs")){
            translated = context.getString(R.string.menopause_swollen_leg_symptom);
        }else if (inDB.equalsIgnoreCase("Incontinence")){
            translated = context.getString(R.string.menopause_incontinence_symptom);
        }else if (inDB.equalsIgnoreCase("Night Sweats")){
            translated = context.getString(R.string.menopause_night_sweats_symptom);
        }else if (inDB.equalsIgnoreCase("Hot Flashes")){
            translated = context.getString(R.string.menopause_hot_flashes_symptom);
        }else if (inDB.equalsIgnoreCase("Vaginal Dryness")){
            translated = context.getString(R.string.menopause_vaginal_dryness_symptom);
        }else if (inDB.equalsIgnoreCase("Early Rising")){
            translated = context.getString(R.string.menopause_early_rising_symptom);
        } else if (inDB.equalsIgnoreCase("light")) {
            translated = context.getString(R.string.light);
        } else if (inDB.equalsIgnoreCase("medium")) {
            translated = context.getString(R.string.medium);
        } else if (inDB.equalsIgnoreCase("heavy")) {
            translated = context.getString(R.string.heavy);
        } else if (inDB.equalsIgnoreCase("angry")) {
            translated = context.getString(R.string.activity_moods_angry);
        } else if (inDB.equalsIgnoreCase("calm")) {
            translated = context.getString(R.string.activity_moods_calm);
        } else if (inDB.equalsIgnoreCase("confident")) {
            translated = context.getString(R.string.activity_moods_confident);
        } else if (inDB.equalsIgnoreCase("confused")) {
            translated = context.getString(R.string.activity_moods_confused);
        } else if (inDB.equalsIgnoreCase("depressed")) {
            translated = context.getString(R.string.activity_moods_depressed);
        } else if (inDB.equalsIgnoreCase("energized")) {
            translated = context.getString(R.string.activity_moods_energized);
        } else if (inDB.equalsIgnoreCase("flirty")) {
            translated = context.getString(R.string.activity_moods_flirty);
        } else if (inDB.equalsIgnoreCase("forgetful")) {
            translated = context.getString(R.string.activity_moods_forgetful);
        } else if (inDB.equalsIgnoreCase("frustrated")) {
            translated = context.getString(R.string.activity_moods_frustrated);
        } else if (inDB.equalsIgnoreCase("gloomy")) {
            translated = context.getString(R.string.activity_moods_gloomy);
        } else if (inDB.equalsIgnoreCase("happy")) {
            translated = context.getString(R.string.activity_moods_happy);
        } else if (inDB.equalsIgnoreCase("hungry")) {
            translated = context.getString(R.string.activity_moods_hungry);
        } else if (inDB.equalsIgnoreCase("impatient")) {
            translated = context.getString(R.string.activity_moods_impatient);
        } else if (inDB.equalsIgnoreCase("in love")) {
            translated = context.getString(R.string.activity_moods_in_love);
        } else if (inDB.equalsIgnoreCase("insecure")) {
            translated = context.getString(R.string.activity_moods_insecure);
        } else if (inDB.equalsIgnoreCase("irritable")) {
            translated = context.getString(R.string.activity_moods_irritable);
        } else if (inDB.equalsIgnoreCase("jealous")) {
            translated = context.getString(R.string.activity_moods_jealous);
        } else if (inDB.equalsIgnoreCase("nervous")) {
            translated = context.getString(R.string.activity_moods_nervous);
        } else if (inDB.equalsIgnoreCase("refreshed")) {
            translated = context.getString(R.string.activity_moods_refreshed);
        } else if (inDB.equalsIgnoreCase("sad")) {
            translated = context.getString(R.string.activity_moods_sad);
        } else if (inDB.equalsIgnoreCase("scared")) {
            translated = context.getString(R.string.activity_moods_scared);
        } else if (inDB.equalsIgnoreCase("sensitive")) {
            translated = context.getString(R.string.activity_moods_sensitive);
        } else if (inDB.equalsIgnoreCase("shy")) {
            translated = context.getString(R.string.activity_moods_shy);
        } else if (inDB.equalsIgnoreCase("sick")) {
            translated = context.getString(R.string.activity_moods_sick);
        } else if (inDB.equalsIgnoreCase("sleepy")) {
            translated = context.getString(R.string.activity_moods_sleepy);
        } else if (inDB.equalsIgnoreCase("spacey")) {
            translated = context.getString(R.string.activity_moods_spacey);
        } else if (inDB.equalsIgnoreCase("stressed")) {
            translated = context.getString(R.string.activity_moods_stressed);
        } else if (inDB.equalsIgnoreCase("tired")) {
            translated = context.getString(R.string.activity_moods_tired);
        } else if (inDB.equalsIgnoreCase("unbalanced")) {
            translated = context.getString(R.string.activity_moods_unbalanced);
        } else if (inDB.equalsIgnoreCase("weepy")) {
            translated = context.getString(R.string.activity_moods_weepy);
        } else if (inDB.equalsIgnoreCase("hyper")) {
            translated = context.getString(R.string.activity_moods_hyper);
        } else if (inDB.equalsIgnoreCase("mean")) {
            translated = context.getString(R.string.activity_moods_mean);
        } else if (inDB.equalsIgnoreCase("moody")) {
            translated = context.getString(R.string.activity_moods_moody);
        } else if (inDB.equalsIgnoreCase("anxious")) {
            translated = context.getString(R.string.activity_moods_anxious);
        } else if (inDB.equalsIgnoreCase("fatigued")) {
            translated = context.getString(R.string.activity_moods_fatigued);
        } else if (inDB.equalsIgnoreCase("lethargic")) {
            translated = context.getString(R.string.activity_moods_lethargic);
        }

        // The result is either the localized text for the first matching key or the input exactly
        // as passed.
        return translated;
    }
}
