/*
 * Backs a list view with rows of an event cursor: each row moves the cursor to its position, reads
 * an AdminEvent from it, and shows the formatted time, category and source above the description.
 * The adapter holds one cursor at a time, and setCursor swaps it in, asks the list to redraw, and
 * only then closes the previous one.
 */
package adapter;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvinia.deviceadministrator.Data.AdminEvent;
import com.belvinia.deviceadministrator.Util.DateTime;

/**
 * Lists the events of a cursor over event_log: time, category and source, then the text.
 */
public class EventCursorAdapter extends BaseAdapter {
    private Cursor cursor;

    public EventCursorAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Shows the new cursor and closes the old one.
     */
    public void setCursor(Cursor cursor) {
        Cursor old = this.cursor;
        this.cursor = cursor;
        notifyDataSetChanged();
        // The old cursor is closed only after the field points at the new one, so later calls from
        // the list read the new cursor.
        old.close();
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public AdminEvent getItem(int position) {
        // The single cursor is shared by getItem, getItemId and getView, so each of them
        // repositions it before reading.
        cursor.moveToPosition(position);
        return AdminEvent.fromCursor(cursor);
    }

    @Override
    public long getItemId(int position) {
        cursor.moveToPosition(position);
        // The id is column 0 of the current row, whatever the projection puts there.
        return cursor.getLong(0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A row reuses convertView when the list offers one; otherwise the platform two-line
            // layout supplies text1 and text2.
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        AdminEvent event = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(DateTime.formatDateTime(event.getEventTime())
                + "  " + event.getEventCategory() + "  " + event.getEventSource());
        ((TextView) view.findViewById(android.R.id.text2)).setText(event.getEventDescription());
        return view;
    }
}
