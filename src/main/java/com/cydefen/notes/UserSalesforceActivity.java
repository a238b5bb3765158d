/*
 * Declares an empty class with no members.
 */
package com.cydefen.notes;

public class UserSalesforceActivity {
}
