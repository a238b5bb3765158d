/*
 * Walks the cursor once, comparing each row with the current run. Each run of two or more rows
 * with the same number and the same missed-or-not state goes to the GroupCreator as one group,
 * always collapsed. Runs of one are not reported, and the caller treats those rows as stand-alone.
 */
package com.normetix.ui.calllog;

import android.database.Cursor;
import android.provider.CallLog;

/**
 * Groups the call log (newest first): consecutive calls with the same number, missed calls kept
 * apart from answered and outgoing ones, form one group.
 */
public class CallLogGroupBuilder {

    /** Told of each group found. */
    public interface GroupCreator {
        void addGroup(int cursorPosition, int size, boolean expanded);
    }

    private final GroupCreator groupCreator;

    public CallLogGroupBuilder(GroupCreator groupCreator) {
        this.groupCreator = groupCreator;
    }

    public void addGroups(Cursor cursor) {
        int count = cursor.getCount();
        if (count == 0) {
            return;
        }
        int numberColumn = cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER);
        int typeColumn = cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE);
        int start = 0;
        cursor.moveToFirst();
        String number = cursor.getString(numberColumn);
        boolean missed = cursor.getInt(typeColumn) == CallLog.Calls.MISSED_TYPE;
        // The loop runs to count, one past the last row, so that the last run is closed and
        // reported; at that step same stays false.
        for (int row = 1; row <= count; row++) {
            boolean same = false;
            String rowNumber = null;
            boolean rowMissed = false;
            if (row < count) {
                cursor.moveToPosition(row);
                rowNumber = cursor.getString(numberColumn);
                rowMissed = cursor.getInt(typeColumn) == CallLog.Calls.MISSED_TYPE;
                // A null number never matches, so rows without a number are never grouped.
                // Example: A, A, B, then a missed A give one group (0, 2), and rows 2 and 3 stand
                // alone.
                same = number != null && number.equals(rowNumber) && missed == rowMissed;
            }
            if (!same) {
                if (row - start > 1) {
                    groupCreator.addGroup(start, row - start, false);
                }
                start = row;
                number = rowNumber;
                missed = rowMissed;
            }
        }
        // Leaves the cursor back on its first row for the caller.
        cursor.moveToFirst();
    }
}
