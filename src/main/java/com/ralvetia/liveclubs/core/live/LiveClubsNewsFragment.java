/*
 * Shows a news feed in a pull-to-refresh list and opens a matching screen when an item or its
 * picture is tapped. onCreateView inflates the views, and onActivityCreated then starts the first
 * RetrieveNewsTask for 20 items. Pulling down reloads from the start, and scrolling near the end
 * fetches 10 more after the ids saved from the previous page. Each task requests user news and
 * club news, merges the two lists, and hands them to NewsListAdapter, which writes a text for each
 * news type. The flags firstLoading, mRefreshOnPull and isEndlessLoading are shared between the
 * listeners and the tasks so that a scroll load and a pull refresh do not overlap.
 */
package com.ralvetia.liveclubs.core.live;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvetia.liveclubs.R;
import com.ralvetia.liveclubs.core.detail.EventsDetailedActivity;
import com.ralvetia.liveclubs.core.detail.LiveClubsDetailedActivity;
import com.ralvetia.liveclubs.core.home.LiveClubsProfileActivity;
import com.ralvetia.liveclubs.core.slidingmenus.SlidingHomeMenuAdapter;
import com.ralvetia.liveclubs.model.LiveClub;
import com.ralvetia.liveclubs.model.LiveClubsJSONParser;
import com.ralvetia.liveclubs.model.LiveClubsNews;
import com.ralvetia.liveclubs.model.LiveClubsUser;
import com.ralvetia.liveclubs.model.api.LiveClubsCacheFactory;
import com.ralvetia.liveclubs.model.api.UserFactory;
import com.ralvetia.liveclubs.model.lists.LiveClubsContentsListActivity;
import com.ralvetia.liveclubs.utils.Installation;
import com.ralvetia.liveclubs.utils.RestClient;
import com.ralvetia.liveclubs.utils.RalveTiaAsyncTask;
import com.ralvetia.liveclubs.utils.view.SCImageLoaderFactory;
import com.ralvetia.liveclubs.utils.view.RalveTiaImageDownloader;
import com.ralvetia.liveclubs.utils.view.external.PullToRefreshListView;
import com.ralvetia.liveclubs.utils.view.external.RefreshableListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LiveClubsNewsFragment extends Fragment implements AdapterView.OnItemClickListener,
		RefreshableListView.OnRefreshListener, AbsListView.OnScrollListener {

	/**
	 * Page size of the first load and of each pull refresh. onScroll also waits until the list
	 * reports at least this many rows before it tries to load more.
	 */
	private final static int FIRST_PAGE_LIMIT = 20;
	/**
	 * Page size of each extra load started by onScroll.
	 */
	private final static int SCROLL_PAGE_LIMIT = 10;
	/**
	 * Cursor value meaning "no previous page". When either cursor of a finished task has this
	 * value, onPostExecute replaces the feed instead of appending to it.
	 */
	private final static int NEWS_NO_ID_AFTER = -1;
	
	private PullToRefreshListView mList;
	private NewsListAdapter mAdapter;
	/**
	 * Backing list shared by the adapter, the click handlers and onPostExecute. It is changed only
	 * in onPostExecute, followed by notifyDataSetChanged.
	 */
	private List<LiveClubsNews> newsList;
	/**
	 * Progress view shown during the first load and while GetClubTask runs.
	 */
	private LinearLayout progress;
	
	private RalveTiaImageDownloader downloader;
	private boolean firstLoading;
	/**
	 * Id of the last user news item in the most recent non-empty user page, used as the cursor for
	 * the next scroll load. It keeps its old value when a page brings no user items and starts at
	 * 0.
	 */
	private int lastIdUser;
	/**
	 * Same as lastIdUser, for the club news list.
	 */
	private int lastIdLC;
	
	private SharedPreferences mPrefs;
	
	/**
	 * True while a pull refresh is in flight. It blocks scroll loading and is cleared in
	 * onPostExecute.
	 */
	private boolean mRefreshOnPull = false;
	/**
	 * True while a scroll load is in flight. It blocks pull refresh and further scroll loads, and
	 * it makes onPreExecute show the footer.
	 */
	private boolean isEndlessLoading = false;
	
	/**
	 * Footer row with a loading indicator, added only while a scroll load runs.
	 */
	private View footerView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        newsList = new ArrayList<LiveClubsNews>();
        
        downloader = SCImageLoaderFactory.getLoader();
        mPrefs = getActivity().getSharedPreferences("SESSION", Context.MODE_PRIVATE);
        
        // The footer is added before setAdapter and removed right after. This makes the list wrap
        // the adapter so that onPreExecute can add the footer again later. On older platform
        // versions, adding a footer after setAdapter fails unless one was added first.
        mList.addFooterView(footerView);
        
        mAdapter = new NewsListAdapter(getActivity());
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		
		mList.removeFooterView(footerView);
        
        // Inicia la carga principal de noticias
        firstLoading = true;
		// firstLoading shows the progress view and keeps onScroll from starting a second load
		// before the first page arrives. The two -1 cursors ask for the newest items.
		new RetrieveNewsTask().execute(FIRST_PAGE_LIMIT, NEWS_NO_ID_AFTER, NEWS_NO_ID_AFTER);
		
        // Se activan las acciones de carga
		mList.setOnRefreshListener(this);
		// Listeners are attached only after the first task has started, so a refresh or scroll
		// cannot run before the initial load is under way.
		mList.setOnScrollListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mList and footerView are created here and used in onActivityCreated, so this must run
		// first, as the fragment lifecycle ensures.
		View v = inflater.inflate(R.layout.news_list, null);
		footerView = inflater.inflate(R.layout.news_footer, null);
		
		progress = (LinearLayout) v.findViewById(R.id.loading_feed);
		mList = (PullToRefreshListView) v.findViewById(R.id.news_list_view);
		
		return v;
	}
	
	/**
	 * Arranca la actividad correspondiente según el tipo de noticia.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Subtracts one to turn the list's click position into an index in newsList, so row 1
		// opens newsList.get(0).
		LiveClubsNews news = newsList.get(arg2-1);
		
		// Types 2 and 6 open a profile, 3 and 5 open a club, and 4 and 8 open an event. Type 1
		// opens the camera list. Type 7 and unknown types do nothing.
		switch (news.getTipo()) {
		case 1:
			Intent intent1 = new Intent(getActivity(), LiveClubsContentsListActivity.class);
			intent1.putExtra("idOption", SlidingHomeMenuAdapter.CAM_ID);
			startActivity(intent1);
			break;
		case 2:
			Intent intent2 = new Intent(getActivity(), LiveClubsProfileActivity.class);
			String idUser = news.getIdPrincipal();
			// A known friend is passed as the full user object. Otherwise only the id is passed,
			// for the profile screen to use.
			LiveClubsUser lcUser = UserFactory.getUser().getFriend(idUser);
			if (lcUser != null) {
				intent2.putExtra("userFriend", lcUser);
			} else {
				intent2.putExtra("idUser", idUser);
			}
			startActivity(intent2);
			break;
		case 3:
			// A cached club opens right away by id. Otherwise GetClubTask fetches it first and
			// opens the screen when it arrives.
			if (LiveClubsCacheFactory.getCache().containsClub(news.getIdAsociado())) {
				Intent intent3 = new Intent(getActivity(), LiveClubsDetailedActivity.class);
				intent3.putExtra("club", news.getIdAsociado());
				startActivity(intent3);
			} else {
				new GetClubTask().execute(news.getIdAsociado());
			}
			break;
		case 4:
			Intent intent4 = new Intent(getActivity(), EventsDetailedActivity.class);
			// Type 4 takes the event id from idAsociado, while type 8 takes it from idPrincipal.
			intent4.putExtra("evento", news.getIdAsociado());
			startActivity(intent4);
			break;
		case 5:
			if (LiveClubsCacheFactory.getCache().containsClub(news.getIdAsociado())) {
				Intent intent5 = new Intent(getActivity(), LiveClubsDetailedActivity.class);
				intent5.putExtra("club", news.getIdAsociado());
				startActivity(intent5);
			} else {
				new GetClubTask().execute(news.getIdAsociado());
			}
			break;
		case 6:
			Intent intent6 = new Intent(getActivity(), LiveClubsProfileActivity.class);
			String idUser6 = news.getIdPrincipal();
			LiveClubsUser lcUser6 = UserFactory.getUser().getFriend(idUser6);
			if (lcUser6 != null) {
				intent6.putExtra("userFriend", lcUser6);
			} else {
				intent6.putExtra("idUser", idUser6);
			}
			startActivity(intent6);
			break;
		case 8:
			Intent intent8 = new Intent(getActivity(), EventsDetailedActivity.class);
			intent8.putExtra("evento", news.getIdPrincipal());
			startActivity(intent8);
			break;
		}

	}

	/**
	 * Cuando se hace un arrastre del listview hacia abajo se vuelcan las últimas
	 * novedades.
	 */
	@Override
	public void onRefresh() {
		// A refresh during a scroll load is dropped by stopping the spinner at once. This keeps
		// the -1 cursors from clearing the list under the page being appended.
		if (!isEndlessLoading) {
			mRefreshOnPull = true;
			new RetrieveNewsTask().execute(FIRST_PAGE_LIMIT, 
					NEWS_NO_ID_AFTER, NEWS_NO_ID_AFTER);
		} else {
			mList.setRefreshing(false);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (totalItemCount >= FIRST_PAGE_LIMIT) {
			// Loads when the last visible row reaches the second-to-last row. For example, 25 rows
			// with the first visible at 18 and 6 visible gives 24 >= 24, so a page after
			// lastIdUser and lastIdLC is requested, unless any load is already running.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-1 && !firstLoading && !isEndlessLoading && !mRefreshOnPull; 
			if (loadMore) {
				isEndlessLoading = true;
				new RetrieveNewsTask().execute(SCROLL_PAGE_LIMIT, lastIdUser, lastIdLC);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	/**
	 * Adapter con los elementos del news feed
	 */
	private class NewsListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		
		public NewsListAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return newsList.size();
		}

		@Override
		public LiveClubsNews getItem(int position) {
			return newsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their NewsHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			NewsHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.news_list_item, null);
				holder = new NewsHolder();
				
				holder.typeIcon = (ImageView) convertView.findViewById(R.id.newsTypeIcon);
				holder.img = (ImageView) convertView.findViewById(R.id.newsIcon);
				holder.evImg = (ImageView) convertView.findViewById(R.id.newsEvIcon);
				holder.desc = (TextView) convertView.findViewById(R.id.newsDesc);
				
				convertView.setTag(holder);
			} else {
				holder = (NewsHolder) convertView.getTag();
			}
			
			LiveClubsNews news = newsList.get(position);
			
			// Pasa de millis a segundos
			int seconds = (int) (news.getFechaMilis() / 1000);
			// Pasa de segundos a minutos
			int minutes = seconds / 60;
			// Pasa de minutos a horas
			int hours = minutes / 60;
			// Pasa de horas a días
			int days = hours / 24;

			// The largest unit that is non-zero is chosen, with singular wording for exactly 1.
			// The leading <br> puts the elapsed time on its own line once Html.fromHtml renders
			// it. Only types 2, 3, 6 and 8 use this text.
			String timeAgo = null;
			if (days == 1) {
				// Hace 1 día
				timeAgo = "<br>" + getString(R.string.news_text_event_since) 
					+ days + " " + getString(R.string.day) + 
					getString(R.string.news_text_event_ago);
			} else if (days > 0) {
				// Hace más de 1 día
				timeAgo = "<br>" + getString(R.string.news_text_event_since) 
					+ days + " " + getString(R.string.days) + 
					getString(R.string.news_text_event_ago);
			} else {
				if (hours == 1) {
					// Hace 1 hora
					timeAgo = "<br>" + getString(R.string.news_text_event_since) 
						+ hours + " " + getString(R.string.hour) + 
						getString(R.string.news_text_event_ago);
				} else if (hours > 0) {
					// Hace más de 1 hora
					timeAgo = "<br>" + getString(R.string.news_text_event_since) 
						+ hours + " " + getString(R.string.hours) + 
						getString(R.string.news_text_event_ago);
				} else {
					if (minutes == 1) {
						// Hace 1 minuto
						timeAgo = "<br>" + getString(R.string.news_text_event_since) 
							+ minutes + " " + getString(R.string.minute) + 
							getString(R.string.news_text_event_ago);
					} else if (minutes > 0) {
						// Hace más de 1 minuto
						timeAgo = "<br>" + getString(R.string.news_text_event_since) 
							+ minutes + " " + getString(R.string.minutes) + 
							getString(R.string.news_text_event_ago);
					} else {
						if (seconds == 1) {
							// Hace 1 segundo
							timeAgo = "<br>" + getString(R.string.news_text_event_since) 
								+ seconds + " " + getString(R.string.second) + 
								getString(R.string.news_text_event_ago);
						} else {
							timeAgo = "<br>" + getString(R.string.news_text_event_since) 
								+ seconds + " " + getString(R.string.seconds) + 
								getString(R.string.news_text_event_ago);
						}
					}
				}
			}
			
			// The position is stored on every bind because rows are recycled.
			// showUserProfileListener reads it back to find the news item.
			holder.img.setTag(position);
			
			switch (news.getTipo()) {
			case 2: // Se hizo amigo de alguien
				holder.typeIcon.setImageResource(R.drawable.feed_friends);
				
				holder.img.setVisibility(View.VISIBLE);
				// Clears any listener left by a recycled type 3 or 4 row, so tapping this picture
				// does not open a profile.
				holder.img.setOnClickListener(null);
				holder.evImg.setVisibility(View.GONE);
				
				downloader.download(news.getUrlImagen(), holder.img, android.R.color.transparent, true);
				
				String friendName = "";
				
				// Primero fijarse si se encuentra como amigo
				LiveClubsUser friend = UserFactory.getUser()
									.getAddedFriend(news.getIdPrincipal());
				if (friend != null) {
					friendName = friend.getUsername();
				} else {
					friendName = getString(R.string.news_text_no_friends_caps);
					
					// Buscamos de nuevo con el campo "idAsociado"
					friend = UserFactory.getUser().getAddedFriend(news.getIdAsociado());
					if (friend != null) {
						friendName = friend.getUsername();
					}
				}
				
				String newsFriendUsername;
				// A null or empty text is replaced by a placeholder, so the sentence always names
				// a second person.
				if (news.getTexto() != null && !news.getTexto().equals("")) {
					newsFriendUsername = news.getTexto();
				} else {
					newsFriendUsername = getString(R.string.news_text_no_friends);
				}
				
				holder.desc.setText(Html.fromHtml("<b>" + friendName + "</b> " 
						+ getString(R.string.news_text_friends) + " <b>" + newsFriendUsername +
						"</b> " + getString(R.string.news_text_are_friends) + timeAgo));
				break;
			case 1: // Información sobre cámara
				holder.typeIcon.setImageResource(R.drawable.feed_cam);
				
				// Camera and official news rows hide both pictures.
				holder.img.setVisibility(View.GONE);
				holder.evImg.setVisibility(View.GONE);
				holder.desc.setText(Html.fromHtml("<b>" + news.getTexto() + 
						"</b> " + getString(R.string.news_text_camera)));
				break;
			case 3: // Hizo checkin
				holder.typeIcon.setImageResource(R.drawable.feed_check);
				
				holder.img.setVisibility(View.VISIBLE);
				// Check-in and plan rows make the picture open the poster's profile through the
				// position tag.
				holder.img.setOnClickListener(showUserProfileListener);
				holder.evImg.setVisibility(View.GONE);
				
				downloader.download(news.getUrlImagen(), holder.img, android.R.color.transparent, true);
				
				LiveClubsUser checkIn = UserFactory.getUser().getAddedFriend(news.getIdPrincipal());
				String checkIner = getString(R.string.news_text_no_friends_caps);
				if (checkIn != null) {
					checkIner = checkIn.getUsername();
				}
				
				holder.desc.setText(Html.fromHtml("<b>" + checkIner + "</b> " 
							+ getString(R.string.news_text_checkin) + " <b>" + news.getTexto() + "</b>" + timeAgo));
				break;
			case 5: // Noticias del club: promociones y otros
				holder.typeIcon.setImageResource(R.drawable.feed_promo);
				
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setOnClickListener(null);
				holder.evImg.setVisibility(View.GONE);
				
				downloader.download(news.getUrlImagen(), holder.img, android.R.color.transparent, true);
				holder.desc.setText(Html.fromHtml("<b>" + news.getTexto() + "</b> " + 
						getString(R.string.news_text_offer) + " <b>" + news.getTextoAsociado() + "</b>"));
				break;
			case 4: // Plan a evento
				holder.typeIcon.setImageResource(R.drawable.feed_plan);
				
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setOnClickListener(showUserProfileListener);
				holder.evImg.setVisibility(View.GONE);
				
				downloader.download(news.getUrlImagen(), holder.img, android.R.color.transparent, true);
				
				LiveClubsUser planIt = UserFactory.getUser().getAddedFriend(news.getIdPrincipal());
				String whoPlans = getString(R.string.news_text_no_friends_caps);
				if (planIt != null) {
					whoPlans = planIt.getUsername();
				}
				
				holder.desc.setText(Html.fromHtml("<b>" + whoPlans + "</b> "
						+ getString(R.string.news_text_event) + " <b>"
						+ news.getTexto() + "</b>"));
				break;
			case 6: // Amigo de Facebook
				holder.typeIcon.setImageResource(R.drawable.feed_fb);
				
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setOnClickListener(null);
				holder.evImg.setVisibility(View.GONE);
				
				downloader.download(news.getUrlImagen(), holder.img, android.R.color.transparent, true);
				
				holder.desc.setText(Html.fromHtml(getString(R.string.news_text_friendfb) + " " + 
						"<b>" + news.getTexto() + "</b>" + " " + 
						getString(R.string.news_text_friendfb_is) + timeAgo));
				break;
			case 7: // Noticias oficiales
				holder.typeIcon.setImageResource(R.drawable.feed_lc);
				
				holder.img.setVisibility(View.GONE);
				holder.evImg.setVisibility(View.GONE);
				// Official news is set as plain text, not passed through Html.fromHtml.
				holder.desc.setText(news.getTexto());
				break;
			case 8: // Algún evento empezó, está por empezar o empieza hoy
				holder.typeIcon.setImageResource(R.drawable.feed_plan);
				
				holder.img.setVisibility(View.GONE);
				// Event rows show their picture in evImg instead of img.
				holder.evImg.setVisibility(View.VISIBLE);
				
				downloader.download(news.getUrlImagen(), holder.evImg, android.R.color.transparent, true);
				
				// The sign of the time value picks the wording: positive means the event started
				// that long ago, negative means it starts in that long, and zero means it starts
				// today.
				if (news.getFechaMilis() > 0) {
					// Eventos que empezaron
					holder.desc.setText(Html.fromHtml("<b>" + news.getTexto() + "</b> "
							+ getString(R.string.news_text_event_start_ago) + " <b>" + news.getTextoAsociado() + "</b> " + timeAgo));
				} else if (news.getFechaMilis() < 0){
					// The negative value is negated before the unit breakdown. For example,
					// -7,200,000 ms gives 7,200 s, 120 min and 2 h, so the text reads "2 hours".
					// Unlike timeAgo, timeTo has no leading <br>.
					seconds = (int)( ((-1)*news.getFechaMilis()) / 1000);
					minutes = seconds / 60;
					hours = minutes / 60;
					days = hours / 24;
					
					String timeTo = null;
					if (days == 1) {
						// Dentro de 1 día
						timeTo = getString(R.string.news_text_event_start_in) + " " 
							+ days + " " + getString(R.string.day) + 
							getString(R.string.news_text_event_ago);
					} else if (days > 0) {
						// Dentro de más de 1 día
						timeTo = getString(R.string.news_text_event_start_in) + " " 
							+ days + " " + getString(R.string.days) + 
							getString(R.string.news_text_event_ago);
					} else {
						if (hours == 1) {
							// Dentro de 1 hora
							timeTo = getString(R.string.news_text_event_start_in) + " " 
								+ hours + " " + getString(R.string.hour) + 
								getString(R.string.news_text_event_ago);
						} else if (hours > 0) {
							// Dentro de más de 1 hora
							timeTo = getString(R.string.news_text_event_start_in) + " " 
								+ hours + " " + getString(R.string.hours) + 
								getString(R.string.news_text_event_ago);
						} else {
							if (minutes == 1) {
								// Dentro de 1 minuto
								timeTo = getString(R.string.news_text_event_start_in) + " " 
									+ minutes + " " + getString(R.string.minute) + 
									getString(R.string.news_text_event_ago);
							} else if (minutes > 0) {
								// Dentro de más de 1 minuto
								timeTo = getString(R.string.news_text_event_start_in) + " " 
									+ minutes + " " + getString(R.string.minutes) + 
									getString(R.string.news_text_event_ago);
							} else {
								if (seconds == 1) {
									// Dentro de 1 segundo
									timeTo = getString(R.string.news_text_event_start_in) + " " 
										+ seconds + " " + getString(R.string.second) + 
										getString(R.string.news_text_event_ago);
								} else {
									timeTo = getString(R.string.news_text_event_start_in) + " " 
										+ seconds + " " + getString(R.string.seconds) + 
										getString(R.string.news_text_event_ago);
								}
							}
						}
					}
					// Eventos por empezar
					holder.desc.setText(Html.fromHtml("<b>" + news.getTexto() + "</b> "
							+ getString(R.string.news_text_event_start_to_be) + " <b>" + news.getTextoAsociado() + "</b> " + timeTo));
				} else {
					holder.desc.setText(Html.fromHtml(getString(R.string.news_text_event_start_today) 
							+ " " + "<b>" + news.getTexto() + "</b>"
							+ " " + getString(R.string.news_text_event_start_today_at) + " " + "<b>" + news.getTextoAsociado() + "</b>"));
				}
				break;
			}
			
			return convertView;
		}
	
	}
	
	/**
	 * Fetches one page of news. The execute arguments are, in order, the page limit, the user
	 * cursor and the club cursor.
	 */
	private class RetrieveNewsTask extends AsyncTask<Integer, Void, List<LiveClubsNews>> {

		private int pageLimit;
		private int afterIdUser;
		private int afterIdLC;
		
		public RetrieveNewsTask() {
			
		}
		
		@Override
		protected void onPreExecute() {
			if (firstLoading) progress.setVisibility(View.VISIBLE);
			
			// During a scroll load, the footer is shown and the list jumps to the last news row so
			// the loading indicator is visible.
			if (isEndlessLoading) {
				mList.addFooterView(footerView);
				mList.setSelection(mAdapter.getCount() - 1);
			}
		}
		
		@Override
		protected List<LiveClubsNews> doInBackground(Integer... params) {
			List<LiveClubsNews> listaUsuario;
			List<LiveClubsNews> listaLC;
			
			pageLimit = params[0];
			afterIdUser = params[1];
			afterIdLC = params[2];
			
			listaUsuario = new ArrayList<LiveClubsNews>();
			listaLC = new ArrayList<LiveClubsNews>();
			
			try {
				final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The city comes from the default preferences, falling back to "1" when none is
				// stored.
				Integer citySelected = Integer.valueOf(settings.getString(
						getString(R.string.preference_city_key), "1"));
				
				String url = getString(R.string.ip_get_news) + "/"; 
				// Each query value is URL-encoded, and '+' is rewritten as %20 because URLEncoder
				// encodes spaces as '+'. The token is read from the SESSION preferences.
				url += "i=" + URLEncoder.encode(
						Installation.id(getActivity()), "UTF-8").replaceAll("\\+", "%20");
				url += "&t=" + URLEncoder.encode(
						mPrefs.getString("tokenLC", null), "UTF-8").replaceAll("\\+", "%20");
				url += "&limit=" + URLEncoder.encode(Integer.toString(pageLimit), "UTF-8").replaceAll("\\+", "%20");
				url += "&afterIdUser=" + URLEncoder.encode(Integer.toString(afterIdUser), "UTF-8").replaceAll("\\+", "%20");
				url += "&afterIdLC=" + URLEncoder.encode(Integer.toString(afterIdLC), "UTF-8").replaceAll("\\+", "%20");
				url += "&idCiudad=" + URLEncoder.encode(Integer.toString(citySelected), "UTF-8").replaceAll("\\+", "%20");
				
				String output = RestClient.getHttpConnection(url, RestClient.RequestMethod.GET, null);				
				Log.d(getActivity().getClass().getSimpleName(), output);
				
				LiveClubsJSONParser parser = new LiveClubsJSONParser();
				JSONObject holder = new JSONObject(output);
				
				listaUsuario = parser.parseUserNewsList(holder);
				listaLC = parser.parseLCNewsList(holder);
				
				// The cursors are taken from the last element of each list before merging. Each
				// list's order from the parser sets which id counts as last.
				if (!listaUsuario.isEmpty()) 
					lastIdUser = listaUsuario.get(listaUsuario.size()-1).getIdNoticia();
				if (!listaLC.isEmpty())
					lastIdLC = listaLC.get(listaLC.size()-1).getIdNoticia();
				
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error al pedir la lista de noticias", e);
				return null;
			}
			
			return mixNewsLists(listaUsuario, listaLC);
		}

		@Override
		protected void onPostExecute(List<LiveClubsNews> list) {
			// A fragment left while loading has no activity any more.
			boolean goAhead = getActivity() != null && !getActivity().isFinishing();
			if (goAhead) {
				// The clear happens only inside this check, so a failed or empty refresh keeps the
				// old items on screen.
				if (list != null && !list.isEmpty()) {
					// Limpia la lista cuando va a refrescar la carga inicial
					if (afterIdUser == NEWS_NO_ID_AFTER || afterIdLC == NEWS_NO_ID_AFTER)
						newsList.clear();
					
					newsList.addAll(list);
					mAdapter.notifyDataSetChanged();
				}
				
				// Each flag is reset only for the kind of load it marks, which re-enables the
				// other kind of load and hides its indicator.
				if (mRefreshOnPull) {
					mList.setRefreshing(false);
					mRefreshOnPull = false;
				}
				if (isEndlessLoading) {
					mList.removeFooterView(footerView);
					isEndlessLoading = false;
				}
				
				if (firstLoading) {
					firstLoading = false;
					progress.setVisibility(View.GONE);
				}
			}
		}
		
	    /**
	     * Mezcla elementos de las listas de noticias de amigos y LiveClubs.
	     * 
	     * @param listaUsuario news por amistad
	     * @param listaLC news de LiveClubs
	     * @return la lista mezclada
	     */
	    private List<LiveClubsNews> mixNewsLists(List<LiveClubsNews> listaUsuario, 
	    		List<LiveClubsNews> listaLC) {
	    	List<LiveClubsNews> newsList = null;
	    	
	    	// If the user list is empty, the club list is returned as it is, even when it is also
	    	// empty. A single non-empty list is returned without copying.
	    	if ((listaUsuario.isEmpty() && listaLC.isEmpty()) || listaUsuario.isEmpty()) {
				newsList = listaLC;
			} else if (listaLC.isEmpty()) {
				newsList = listaUsuario;
			} else {
				newsList = new ArrayList<LiveClubsNews>();
				
				// Each pass through either loop adds exactly one item, because listSize minus i
				// always equals the items still left. After listSize passes, every item of both
				// lists has been placed.
				int listSize = listaUsuario.size() + listaLC.size();
				
				// Razón que se utiliza para mezclar las listas
				int mixReason;
				int i,j,k;
				
				// Si la lista de notificaciones de amigos es más grande
				if (listaUsuario.size() >= listaLC.size()) {
					// Obtenemos la división entera
					mixReason = (listaUsuario.size() / listaLC.size());
					mixReason += 1;
				} else { // La lista de noticias de LiveClubs es más grande
					// Hacemos lo mismo de arriba pero a la inversa
					mixReason = (listaLC.size() / listaUsuario.size());
					mixReason += 1;
				}
				
				// mixReason 2 means the larger list is less than twice the smaller one. Items then
				// alternate starting with a user item, and the longer list fills the tail. For
				// example, 5 user and 3 club items give U L U L U L U U.
				if (mixReason == 2) {
					// Si hay un balance entre las listas (ambas casi iguales en cantidad)
					i=j=k=0; // Contadores
					while (i < listSize) {
						// newsList agarra de listaUsuario cuando i es par y alcanza, o cuando listaLC se terminó
						if ((i % 2 == 0 && j<listaUsuario.size()) || (j<listaUsuario.size() && k>=listaLC.size())) {
							newsList.add(listaUsuario.get(j));
							j++;
						} else if ((i % 2 != 0 && k<listaLC.size()) || (j>=listaUsuario.size() && k<listaLC.size())) {
							// newsList agarra de listaLC cuando i es impar y alcanza, o cuando listaUsuario se terminó
							newsList.add(listaLC.get(k));
							k++;
						}
						i++;
					}
				} else {
					// Si no hay balance entre las listas
					i=j=k=0; // Contadores
					// Slots where i % mixReason == 0 go to the smaller list and all others to the
					// larger one. With 10 user and 3 LC items and mixReason 4, the order is
					// L U U U L U U U L, then the remaining 4 U.
					while (i < listSize) {
						// When the user list is the smaller one, it takes the slots where i %
						// mixReason == 0. For example, 2 user and 7 club items give mixReason 4
						// and the order U L L L U L L L L.
						boolean userSlot = (i % mixReason == 0) == (listaUsuario.size() < listaLC.size());
						// newsList agarra de listaUsuario en su turno (userSlot) y alcanza, o cuando listaLC se terminó
						if ( (userSlot && j<listaUsuario.size()) || (j<listaUsuario.size() && k>=listaLC.size()) ) {
							newsList.add(listaUsuario.get(j));
							j++;
						} else if ( (!userSlot && k<listaLC.size()) || (j>=listaUsuario.size() && k<listaLC.size()) ){
							// newsList agarra de listaLC en su turno (!userSlot) y alcanza, o cuando listaUsuario se terminó
							newsList.add(listaLC.get(k));
							k++;
						}
						i++;
					}
				}
			}	
	    	
	    	return newsList;
	    }

	}
	
	/**
	 * Fetches a club missing from the cache, then opens its detail screen.
	 */
	private class GetClubTask extends RalveTiaAsyncTask<String, Void, LiveClub> {
		
		public GetClubTask() {

		}
		
		@Override
		protected void onPreExecute() {
			// The progress view covers the request and is hidden in onPostExecute whatever the
			// result.
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected LiveClub doInBackground(String... params) {
			LiveClub club = null;
			
			try {
				String idLocal = params[0];
				
				String url = getString(R.string.ip_club_by_id);
				url += "/";
				// The club id and session values are encoded the same way as in RetrieveNewsTask.
				url += "idLocal=" + URLEncoder.encode(idLocal, "UTF-8").replaceAll("\\+", "%20");
				url += "&i=" + URLEncoder.encode(
						Installation.id(getActivity()), "UTF-8").replaceAll("\\+", "%20");
				url += "&t=" + URLEncoder.encode(
						mPrefs.getString("tokenLC", null), "UTF-8").replaceAll("\\+", "%20");
				
				String output = RestClient.getHttpConnection(url, RestClient.RequestMethod.GET, null);
				
				if (output != null)
					Log.d(getClass().getSimpleName(), output);
				
				LiveClubsJSONParser parser = new LiveClubsJSONParser();
				club = parser.parseClubAttributes(output);
				
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Error al buscar usuarios", e);
			}
			
			return club;
		}

		@Override
		protected void onPostExecute(LiveClub c) {
			progress.setVisibility(View.GONE);
			
			if (c != null) {		
				// Agregamos el club al cache
				LiveClubsCacheFactory.getCache().addClub(c.getId(), c);
				
				Intent clubDetailsIntent = new Intent(getActivity(), LiveClubsDetailedActivity.class);
				clubDetailsIntent.putExtra("club", c.getId());
				// Le indicamos que tiene que eliminarlo del caché al salir
				clubDetailsIntent.putExtra("removeAfter", true);
				startActivity(clubDetailsIntent);
			}
		}
		
	}
	
	/**
	 * Holds a row's child views so that a recycled row can be refilled without looking them up
	 * again.
	 */
	static class NewsHolder {
		ImageView typeIcon;
		ImageView img;
		ImageView evImg;
		TextView desc;
	}
	
	/**
	 * Opens the profile of the user who posted a check-in or plan item. It is attached only to
	 * type 3 and type 4 pictures.
	 */
	private View.OnClickListener showUserProfileListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the adapter position set in getView, so it indexes newsList directly,
			// without the offset used in onItemClick.
			int position = (Integer) v.getTag();
			LiveClubsNews news = newsList.get(position);
			
			Intent intent = new Intent(getActivity(), LiveClubsProfileActivity.class);
			
			String idUser = news.getIdPrincipal();
			// Uses the same rule as onItemClick: a known friend is passed as the full user object,
			// and anyone else by id.
			LiveClubsUser lcUser = UserFactory.getUser().getFriend(idUser);
			if (lcUser != null) {
				intent.putExtra("userFriend", lcUser);
			} else {
				intent.putExtra("idUser", idUser);
			}
			
			startActivity(intent);
		}
		
	};
	
}
