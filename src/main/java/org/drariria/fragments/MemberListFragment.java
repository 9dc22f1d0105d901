/*
 * Shows the current organization's members in a RecyclerView, loaded off the UI thread by
 * MemberFetchAsyncTask and filtered live by the search view in the options menu. Each fetch,
 * started on activity creation, on swipe-to-refresh or through onRefreshClick, replaces both the
 * kept full list and the adapter. Search queries filter the kept list, and the adapter animates
 * its own copy into the filtered order; collapsing the search animates back to the full list.
 * Tapping a row opens that member's info screen.
 */
package org.drariria.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.drariria.R;
import org.drariria.activities.MainActivity;
import org.drariria.application.AlarmApp;
import org.drariria.model.classes.MemberData;
import org.drariria.util.IntentUtil;
import org.drariria.util.LogEx;
import org.drariria.web.WebException;

public class MemberListFragment extends Fragment
		implements SearchView.OnQueryTextListener
{
	MemberAdapter adapter;
	RecyclerView recyclerView;
	/**
	 * Full, unfiltered list from the last successful fetch; it stays null until then, which is how
	 * the search handlers know there is nothing to filter yet.
	 */
	private List<MemberData> members;
	ProgressBar pbLoadingMembers;
	private SwipeRefreshLayout swipeContainer;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Without this the fragment's onCreateOptionsMenu is never called, so the search item
		// would not appear.
		setHasOptionsMenu(true);

		// access UI from this fragment
		recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);
		pbLoadingMembers = (ProgressBar) getView().findViewById(R.id.pbLoadingMembers);

		// set layout manager to position the items
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		swipeContainer = (SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer);
		// Setup refresh listener which triggers new data loading
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Each swipe starts a new fetch; onPostExecute turns the swipe spinner off again.
				new MemberFetchAsyncTask(AlarmApp.getCurrentOrganization().getId()).execute();
			}
		});

		// Initial load; the views above must be looked up first because onPreExecute and
		// onPostExecute use pbLoadingMembers and recyclerView.
		new MemberFetchAsyncTask(AlarmApp.getCurrentOrganization().getId()).execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_member_list, container, false);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.search_menu, menu);

		// Hides the first item of the inflated search menu.
		menu.getItem(0).setVisible(false);

		// Route the search view's query changes to this fragment
		MenuItem searchItem = menu.findItem(R.id.action_search);

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(this);

		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener()
		{
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				// Show the full list again when the search is closed
				if (adapter != null && members != null)
				{
					adapter.animateTo(members);
					recyclerView.scrollToPosition(0);
				}
				// Returning true lets the collapse go ahead.
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				return true;
			}
		});
	}

	public void onRefreshClick()
	{
		new MemberFetchAsyncTask(AlarmApp.getCurrentOrganization().getId()).execute();
	}

	@Override
	public boolean onQueryTextChange(String s)
	{
		// Before the first fetch there is nothing to filter, so the query is reported as not
		// handled.
		if (members != null)
		{
			final List<MemberData> filteredModelList = filter(members, s);
			// adapter needs no null check here because it is assigned in the same step that sets
			// members.
			adapter.animateTo(filteredModelList);
			recyclerView.scrollToPosition(0);

			return true;
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String s)
	{
		// Submitting adds nothing, since filtering already happens on every text change.
		return false;
	}

	private List<MemberData> filter(List<MemberData> models, String query)
	{
		query = query.toLowerCase();

		final List<MemberData> filteredModelList = new ArrayList<>();
		for (MemberData model : models)
		{
			final String textLN = model.getLastName().toLowerCase();
			final String textFN = model.getFirstName().toLowerCase();
			final String textEmail = model.getEmail().toLowerCase();
			if (textLN.contains(query) || textFN.contains(query) || textEmail.contains(query))
			{
				filteredModelList.add(model);
			}
		}
		return filteredModelList;
	}

	private class MemberHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		// UI References
		private TextView tvMemberName;
		private TextView tvMemberEmailAddress;
		/**
		 * Captured at bind time because holders are recycled, so a click opens the member the row
		 * shows now.
		 */
		private String member_id;

		public MemberHolder(View itemView)
		{
			super(itemView);
			tvMemberName = (TextView) itemView.findViewById(R.id.tvMemberName);
			tvMemberEmailAddress = (TextView) itemView.findViewById(R.id.tvMemberEmailAddress);
		}

		public void bindHolder(MemberData member)
		{
			tvMemberName.setText(member.getFirstName() + " " + member.getLastName());
			tvMemberEmailAddress.setText(member.getEmail());
			itemView.setOnClickListener(this);
			member_id = member.getMemberId();
		}

		@Override
		public void onClick(View view)
		{
			IntentUtil.displayMemberInfoActivity(getActivity(), member_id, tvMemberName.getText().toString());
		}
	}

	private class MemberAdapter extends RecyclerView.Adapter<MemberHolder>
	{
		private List<MemberData> amembers;

		public MemberAdapter(List<MemberData> members)
		{
			// Copied so that the removals and moves done by animateTo never touch the fragment's
			// members list, which must stay complete for later filtering.
			amembers = new ArrayList<>(members);
		}

		@Override
		public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_layout_member_list, parent, false);
			return new MemberHolder(view);
		}

		@Override
		public void onBindViewHolder(MemberHolder holder, int position)
		{
			holder.bindHolder(amembers.get(position));
		}

		@Override
		public int getItemCount()
		{
			return amembers.size();
		}

		/**
		 * After the three passes amembers equals models in content and order. Trace with amembers
		 * [A,B,C] and models [C,A]: removals drop B giving [A,C], additions find nothing new,
		 * moves take A from index 0 to 1 giving [C,A].
		 */
		public void animateTo(List<MemberData> models)
		{
			applyAndAnimateRemovals(models);
			applyAndAnimateAdditions(models);
			applyAndAnimateMovedItems(models);
		}

		private void applyAndAnimateRemovals(List<MemberData> newModels)
		{
			// Walks backwards so that removing index i does not shift the indices still to be
			// visited.
			for (int i = amembers.size() - 1; i >= 0; i--)
			{
				final MemberData model = amembers.get(i);
				if (!newModels.contains(model))
				{
					removeItem(i);
				}
			}
		}

		private void applyAndAnimateAdditions(List<MemberData> newModels)
		{
			// Removals left only items that are also in models, and every earlier item of models
			// is present or was just added, so amembers holds at least i items and add(i, model)
			// stays in range.
			for (int i = 0, count = newModels.size(); i < count; i++)
			{
				final MemberData model = newModels.get(i);
				if (!amembers.contains(model))
				{
					addItem(i, model);
				}
			}
		}

		private void applyAndAnimateMovedItems(List<MemberData> newModels)
		{
			// contains and indexOf here rely on MemberData equality to match the same member
			// across lists.
			for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--)
			{
				final MemberData model = newModels.get(toPosition);
				final int fromPosition = amembers.indexOf(model);
				if (fromPosition >= 0 && fromPosition != toPosition)
				{
					moveItem(fromPosition, toPosition);
				}
			}
		}

		public MemberData removeItem(int position)
		{
			final MemberData model = amembers.remove(position);
			// Every change to amembers is paired with its notify call so RecyclerView's item count
			// stays in step and the change animates.
			notifyItemRemoved(position);
			return model;
		}

		public void addItem(int position, MemberData model)
		{
			amembers.add(position, model);
			notifyItemInserted(position);
		}

		public void moveItem(int fromPosition, int toPosition)
		{
			final MemberData model = amembers.remove(fromPosition);
			amembers.add(toPosition, model);
			notifyItemMoved(fromPosition, toPosition);
		}
	}

	private void setMembers(List<MemberData> members)
	{
		this.members = members;
	}

	private class MemberFetchAsyncTask extends AsyncTask<Void, Void, List<MemberData>>
	{
		private WebException exception;
		private String DepartmentId;

		public MemberFetchAsyncTask(String depId)
		{
			super();
			DepartmentId = depId;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pbLoadingMembers.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<MemberData> doInBackground(Void... params)
		{
			try
			{
				// Runs on a background thread; on a WebException the error is logged and kept, and
				// null is returned so onPostExecute takes the failure branch.
				return AlarmApp.getAuthWebClient().fetchMembers(DepartmentId);
			} catch (WebException e)
			{
				LogEx.exception("Fehler beim Abrufen der Memberlist");
				LogEx.exception(e);

				exception = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<MemberData> data)
		{
			// Hidden on both success and failure.
			pbLoadingMembers.setVisibility(View.GONE);

			if (swipeContainer != null)
			{
				// shutdown refresh
				swipeContainer.setRefreshing(false);
			}

			if (data != null)
			{
				// For this instance remember the member list for
				// the case of search request
				setMembers(data);
				// A fresh adapter shows the full new list.
				adapter = new MemberAdapter(data);
				recyclerView.setAdapter(adapter);
			}
			else if (getActivity() != null)
			{
				//Fehler beim Laden
				((MainActivity) getActivity()).showDialog_ConnectionFailure(exception);
			}
		}
	}
}
