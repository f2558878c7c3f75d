/*
 * Stand-in for Cloud Firestore's FieldValue: delete() marks a field to remove in an update, and
 * arrayUnion(...) adds to an array each element that it doesn't hold yet.
 */
package com.google.firebase.firestore;

public final class FieldValue {
    static final FieldValue DELETE = new FieldValue(null);
    final Object[] union;

    private FieldValue(Object[] union) {
        this.union = union;
    }

    public static FieldValue delete() {
        return DELETE;
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(elements);
    }
}
