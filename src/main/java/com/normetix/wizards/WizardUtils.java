/*
 * Describes the account wizards the app can show, each as a WizardInfo record of plain public
 * fields set once by its constructor.
 */
package com.normetix.wizards;

import java.util.Locale;

/** The account wizards the app offers (one: the product's own, CustomDistribution.getCustomDistributionWizard). */
public class WizardUtils {

    public static class WizardInfo {
        public String id;
        public String label;
        public int icon;
        public int priority;
        public Locale[] countries;
        public boolean isGeneric;
        public boolean isWorld;
        /**
         * BasePrefsWizard creates this class with newInstance and casts it to BaseImplementation,
         * so it must name such a subclass with a no-argument constructor.
         */
        public Class<?> classObject;

        public WizardInfo(String id, String label, int icon, int priority, Locale[] countries,
                          boolean isGeneric, boolean isWorld, Class<?> classObject) {
            this.id = id;
            this.label = label;
            this.icon = icon;
            this.priority = priority;
            this.countries = countries;
            this.isGeneric = isGeneric;
            this.isWorld = isWorld;
            this.classObject = classObject;
        }
    }
}
