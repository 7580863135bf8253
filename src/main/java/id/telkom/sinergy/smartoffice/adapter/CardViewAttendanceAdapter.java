/*
 * Feeds a RecyclerView with attendance records, one card per record. Each inflated item holds both
 * an "in" card and an "out" card. onBindViewHolder shows one of them and hides the other according
 * to the record's enter state, then fills in its place, time and icon. The adapter keeps its own
 * copy of the list, which updateList replaces wholesale before asking the view to redraw every
 * row.
 */
package id.telkom.sinergy.smartoffice.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import id.telkom.sinergy.smartoffice.R;
import id.telkom.sinergy.smartoffice.model.Attendance;

import java.util.ArrayList;
import java.util.List;

public class CardViewAttendanceAdapter extends RecyclerView.Adapter<CardViewAttendanceAdapter.ViewHolder> {

    private Context context;
    private List<Attendance> attendances;

    public CardViewAttendanceAdapter(Context context, List<Attendance> attendances) {
        this.context = context;
        // The list is copied, so later changes to the caller's list do not show until updateList
        // is called. The copy is also a mutable ArrayList that updateList can clear.
        this.attendances = new ArrayList<>(attendances);
    }

    /**
     * Replaces every row at once. notifyDataSetChanged rebinds all visible items rather than
     * animating single changes.
     */
    public void updateList(List<Attendance> attendances) {
        // Clear the list first, then add received list to current list
        this.attendances.clear();
        this.attendances.addAll(attendances);
        // Notify recycler view to refresh the data
        notifyDataSetChanged();
    }

    @Override
    public CardViewAttendanceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_attendance, null);

        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Position indexes the adapter's own copy, which always matches the size reported by
        // getItemCount.
        final Attendance attendance = attendances.get(position);
        String place = attendance.getPlace();
        final boolean isEnter = attendance.isEnterState();
        // The status word is passed into the place label together with the place, so an enter
        // record at "Lobby" fills the template with "in" and "Lobby". Html.fromHtml renders any
        // markup in the string resource.
        String status = isEnter ? "in" : "out";
        String time = attendance.getTime();

        // Both branches set both visibilities because holders are recycled. A holder last bound to
        // an "in" record may now show an "out" one, and setting only one visibility would leave
        // both cards visible.
        if (isEnter) {
            viewHolder.cardIn.setVisibility(View.VISIBLE);
            viewHolder.cardOut.setVisibility(View.GONE);
            viewHolder.placeIn.setText(Html.fromHtml(context.getString(R.string.label_item_attendance_place, status, place)));
            viewHolder.timeIn.setText(Html.fromHtml(context.getString(R.string.label_item_attendance_time, time)));
            viewHolder.iconIn.setBackgroundResource(R.drawable.check_in);
        } else {
            viewHolder.cardIn.setVisibility(View.GONE);
            viewHolder.cardOut.setVisibility(View.VISIBLE);
            viewHolder.placeOut.setText(Html.fromHtml(context.getString(R.string.label_item_attendance_place, status, place)));
            viewHolder.timeOut.setText(Html.fromHtml(context.getString(R.string.label_item_attendance_time, time)));
            viewHolder.iconOut.setBackgroundResource(R.drawable.check_out);
        }
    }

    @Override
    public int getItemCount() {
        return attendances.size();
    }

    /**
     * Caches the views of one inflated item so that binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cardIn, cardOut;
        public TextView placeIn, timeIn, placeOut, timeOut;
        public ImageView iconIn, iconOut;

        public ViewHolder(View v) {
            super(v);
            cardIn = v.findViewById(R.id.card_in);
            cardOut = v.findViewById(R.id.card_out);
            // The ids without the "_out" suffix belong to the "in" card.
            placeIn = v.findViewById(R.id.attendance_place);
            placeOut = v.findViewById(R.id.attendance_place_out);
            timeIn = v.findViewById(R.id.attendance_time);
            timeOut = v.findViewById(R.id.attendance_time_out);
            iconIn = v.findViewById(R.id.attendance_icon);
            iconOut = v.findViewById(R.id.attendance_icon_out);
        }

    }

}
