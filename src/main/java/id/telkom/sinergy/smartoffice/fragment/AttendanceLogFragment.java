/*
 * Shows the signed-in user's attendance records in a vertical list fetched from a cloud bucket.
 * The view starts with an empty adapter. The no-argument updateData reads the saved filter
 * settings from SessionManager and passes them to the four-argument overload. That overload builds
 * a query limited to the current user, sends it asynchronously, turns each returned object into an
 * Attendance and replaces the adapter's list. A load runs whenever the page becomes visible,
 * whether that happens before or after its view exists.
 */
package id.telkom.sinergy.smartoffice.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import id.telkom.sinergy.smartoffice.R;
import id.telkom.sinergy.smartoffice.adapter.CardViewAttendanceAdapter;
import id.telkom.sinergy.smartoffice.cloud.CloudAttendance;
import id.telkom.sinergy.smartoffice.cloud.CloudUser;
import id.telkom.sinergy.smartoffice.constant.Constant;
import id.telkom.sinergy.smartoffice.constant.TabData;
import id.telkom.sinergy.smartoffice.helper.SessionManager;
import id.telkom.sinergy.smartoffice.model.Attendance;

import java.util.ArrayList;
import java.util.List;

public class AttendanceLogFragment extends BaseFragment {

	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	private CardViewAttendanceAdapter mAdapter;

	public AttendanceLogFragment() {
	}

	public static AttendanceLogFragment newInstance() {
		return new AttendanceLogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_attendance_log, container, false);

		mRecyclerView = rootView.findViewById(R.id.recycler_view_attendance);
		mLayoutManager = new LinearLayoutManager(getContext());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// The list starts empty so the screen can render before any result arrives; updateList
		// swaps in the real data later.
		List<Attendance> data = new ArrayList<>();
		mAdapter = new CardViewAttendanceAdapter(getContext(), data);
		mRecyclerView.setAdapter(mAdapter);
		// ViewPager makes its first page visible before the page is attached, so that page loads
		// here.
		if (getUserVisibleHint()) {
			updateData();
		}

		return rootView;
	}

	public void onPrepareOptionsMenu(Menu menu) {
		activity.showOptionsMenu(TabData.ATTENDANCE);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// The hint can arrive before onCreateView has run, while mAdapter is still null; the view
		// check leaves that first load to onCreateView.
		if (isVisibleToUser && getView() != null) {
			updateData();
		}
	}

	/**
	 * Filters come from the session store, so settings saved there apply on the next load.
	 */
	public void updateData() {
		boolean checkedIn = SessionManager.getInstance().getBoolean(Constant.FILTER_CHECK_IN);
		boolean checkedOut = SessionManager.getInstance().getBoolean(Constant.FILTER_CHECK_OUT);
		boolean isSortAsc = SessionManager.getInstance().getBoolean(Constant.FILTER_SORT);
		int limit = SessionManager.getInstance().getInteger(Constant.FILTER_LIMIT);
		updateData(checkedIn, checkedOut, isSortAsc, limit);
	}

	public void updateData(boolean includeEnter, boolean includeExit, boolean isSortAsc, int limit) {
		activity.showLoading("Getting attendance data...");

		KiiBucket bucket = Kii.bucket(CloudAttendance.CLASS);
		KiiQuery query = null;

		// Both flags set or both cleared means no state filter, so every record of the user
		// matches. Each of the four flag combinations assigns a query, so it is non-null below.
		if ((includeEnter && includeExit) || (!includeEnter && !includeExit)) {
			// The user id compared against is the last path segment of the current user's URI.
			query = new KiiQuery(KiiClause.equals(CloudUser.USER_ID, KiiUser.getCurrentUser().toUri().getLastPathSegment()));
		} else if (includeEnter) {
			// Only enter records, where KEY_IS_ENTER_STATE is true.
			query = new KiiQuery(KiiClause.and(KiiClause.equals(CloudUser.USER_ID, KiiUser.getCurrentUser().toUri().getLastPathSegment()), KiiClause.equals(Attendance.KEY_IS_ENTER_STATE, true)));
		} else if (includeExit) {
			// Only exit records, where KEY_IS_ENTER_STATE is false.
			query = new KiiQuery(KiiClause.and(KiiClause.equals(CloudUser.USER_ID, KiiUser.getCurrentUser().toUri().getLastPathSegment()), KiiClause.equals(Attendance.KEY_IS_ENTER_STATE, false)));
		}

		// Sorting is on creation time; ascending puts the oldest record first.
		if (isSortAsc) {
			query.sortByAsc("_created");
		} else {
			query.sortByDesc("_created");
		}

		// Integer.MAX_VALUE marks no limit, so none is set on the query; a stored 20 would cap the
		// result at 20 records.
		if (limit != Integer.MAX_VALUE) {
			query.setLimit(limit);
		}

		bucket.query(new KiiQueryCallBack<KiiObject>() {
			@Override
			public void onQueryCompleted(int token, KiiQueryResult<KiiObject> queryResult, Exception e) {
				// Loading is hidden before branching so it clears on both error and success.
				activity.hideLoading();

				if (e != null) {
					activity.toastLong("Error updating attendance data, cause : " + e.getMessage());
				} else {
					List<KiiObject> objects = queryResult.getResult();

					// An empty result still flows on to updateList, which clears rows left from an
					// earlier load.
					if (objects.isEmpty()) {
						activity.toastLong("Data is empty or not found!");
					}

					List<Attendance> attendances = new ArrayList<>();
					for (KiiObject o : objects) {
						Log.d("AttFrag", o.toJSON().toString());
						attendances.add(new Attendance(o));
					}
					mAdapter.updateList(attendances);
				}
			}
		}, query);
	}
}
