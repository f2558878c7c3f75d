/* Stand-in for Cloud Firestore's FieldValue: delete() marks a field to remove in an update. */
package com.google.firebase.firestore;

public final class FieldValue {
    static final FieldValue DELETE = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue delete() {
        return DELETE;
    }
}
