/*
 * Lets a user pick foods for the selected seat from swipeable pages, one per food category, each
 * listing that category's foods with image, price and a chosen badge. Tapping a row toggles the
 * food in the shared GlobalVar.chooseItems list, and the action bar subtitle and menu badge are
 * refreshed from that list. Typing in the search view swaps the pager to a single page of matches,
 * and closing the search restores the category pages. On first creation the seat's saved temporary
 * bill is loaded into the choices. Leaving goes back to page 0 first, then asks for an unlock
 * pattern if one is stored, and finally saves or removes the seat's bill, clears the choices and
 * finishes.
 */
package com.drariza.cnswy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.drariza.bitmapfun.ImageCache;
import com.drariza.bitmapfun.ImageFetcher;
import com.drariza.function.ToggerView;
import com.drariza.function.XListView;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;
import com.drariza.utils.StateBillUtils;
import com.readystatesoftware.viewbadger.BadgeView;
import com.wgs.jiesuo.LockPatternUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CopyOfFragmentImageDianCaiActivity extends FragmentActivity {

	private FragmentDianCaiPagerAdapter mAdapter = null;

	private ViewPager flipper = null;

	/**
	 * onActivityResult clears the choices on SHOWLIST and quits on UNLOCK. Both the chosen-list
	 * screen and the unlock screen are started with REQUESTCODE_FANSHU.
	 */
	public static final int RESULTCODE_SHOWLIST = 1;
	public static final int RESULTCODE_UNLOCK = 2;
	public static final int REQUESTCODE_FANSHU = 0;

	private SearchView mSearchView = null;

	/**
	 * Created lazily on the show_item menu view, which only exists once the options menu has been
	 * laid out.
	 */
	private BadgeView badgemenu = null;

	/**
	 * One pager page: the foods of the category at index mId in GlobalVar.ftypeItems, or the
	 * search results when mId is -1.
	 */
	public static class DianCaiListFragment extends Fragment {
		int mId;
		private ImageAdapter mAdapter;
		private List<FoodItem> foodItemList = new ArrayList<FoodItem>();
		ImageFetcher mImageFetcher;

		/**
		 * The id travels in the arguments bundle, so a fragment recreated by the pager still knows
		 * its page.
		 */
		static DianCaiListFragment newInstance(int id) {
			DianCaiListFragment f = new DianCaiListFragment();

			// Supply id input as an argument.
			Bundle args = new Bundle();
			args.putInt("id", id);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Falls back to page 0 when no arguments were set.
			mId = getArguments() != null ? getArguments().getInt("id") : 0;
			mAdapter = new ImageAdapter(getActivity());
			// Images are fetched at a size based on the longest screen side, with the default6
			// drawable shown while loading.
			mImageFetcher = new ImageFetcher(getActivity(),
					GlobalVar.screen_longest);
			mImageFetcher.setLoadingImage(R.drawable.default6);
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity());
			cacheParams.setMemCacheSizePercent(0.25f);
			mImageFetcher.addImageCache(getActivity()
					.getSupportFragmentManager(), cacheParams);

			// The list is a snapshot built once here, so later changes to the global food lists
			// show only after the fragment is recreated.
			foodItemList.clear();

			if (-1 == mId) {
				for (int i = 0; i < GlobalVar.findFoodItems.size(); i++) {
					foodItemList.add(GlobalVar.findFoodItems.get(i));
				}
			} else {
				// mId is an index, not an id: for example mId 2 takes the id of the third
				// category, and only foods whose ftypeid equals that id are kept.
				int ftypeid = GlobalVar.ftypeItems.get(mId).getId();
				Iterator<FoodItem> iterator_foods = GlobalVar.foodItems
						.iterator();
				while (iterator_foods.hasNext()) {
					FoodItem fitem = iterator_foods.next();
					if (ftypeid == fitem.getFtypeid()) {
						foodItemList.add(fitem);
					}
				}
			}
		}

		@Override
		public void onStart() {
			// Refreshes the subtitle whenever this page starts.
			super.onStart();
			((CopyOfFragmentImageDianCaiActivity) getActivity())
					.updateSubTitle();
		}

		@Override
		public void onResume() {
			super.onResume();
			Log.d("onResume", "onResume");
			// Re-enables image loading and redraws rows so their badges match choices that may
			// have changed on another screen.
			mImageFetcher.setExitTasksEarly(false);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onPause() {
			super.onPause();
			// Clears any fling pause and flags pending image tasks to exit early. onResume clears
			// the flag again.
			mImageFetcher.setPauseWork(false);
			mImageFetcher.setExitTasksEarly(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View v = inflater.inflate(R.layout.diancai, container, false);

			ListView listView = (ListView) v.findViewById(R.id.list_news);
			listView.setOnItemClickListener(new OnListViewItemClickListener());
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView absListView,
						int scrollState) {
					// 2 is AbsListView.SCROLL_STATE_FLING.
					if (scrollState == 2)
						// ListView处于“Fling”快速滑动状态时，暂停加载图片
						mImageFetcher.setPauseWork(true);
					else
						// 如果不是就恢复加载图片
						mImageFetcher.setPauseWork(false);
				}

				@Override
				public void onScroll(AbsListView absListView,
						int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
				}
			});
			listView.setAdapter(mAdapter);

			// The cast needs list_news in the diancai layout to be an XListView. The title names
			// the category, or the search page when mId is -1.
			if (mId == -1) {
				((XListView) listView).setTitle("※搜索页面※");
			} else {
				((XListView) listView)
						.setTitle("※" + GlobalVar.ftypeItems.get(mId).getName()
								+ "※");
			}

			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Log.d("onActivityCreated", "onActivityCreated");
		}

		private class ImageAdapter extends BaseAdapter {
			private final Context mContext;

			private LayoutInflater factory = null;
			private AbsListView.LayoutParams mImageViewLayoutParams = null;

			public ImageAdapter(Context context) {
				super();
				mContext = context;

				factory = LayoutInflater.from(mContext);
				mImageViewLayoutParams = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						GlobalVar.photo_imageview_realheight);
			}

			@Override
			public int getCount() {
				return foodItemList.size();
			}

			@Override
			public Object getItem(int position) {
				return foodItemList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup container)	{
				// A new row is inflated on every call and convertView is not reused, so each row
				// starts without a badge.
				FoodItem foodItem = foodItemList.get(position);
				View tableOneView = null;
				tableOneView = factory.inflate(R.layout.diancai_list_fragment,null);

				// The row's view id is the food id.
				tableOneView.setId(foodItem.getId());				
				// 图片的layoutParams使用全局统一对象。避免为每个view指定参数
				tableOneView.setLayoutParams(mImageViewLayoutParams);

				ImageView markImageView = (ImageView) tableOneView.findViewById(R.id.news_picture);
				ToggerView toggerView = (ToggerView) tableOneView.findViewById(R.id.view_diancai);

				// Attaches the "choo" badge to the toggle view the first time this row is built.
				if(toggerView.getBadge() == null){
					BadgeView badge = new BadgeView(getActivity(),toggerView);
					badge.setBadgePosition(5);
					badge.setText("choo");
					toggerView.setBadge(badge);
				}
				
				// The badge is shown exactly when the food is in the global chosen list.
				if(GlobalVar.isChoosed(foodItem.getId())){
					toggerView.getBadge().show();
				}else{
					toggerView.getBadge().hide();
				}

				TextView textnameView = (TextView) tableOneView.findViewById(R.id.news_content);
				textnameView.setText(foodItem.getName());

				TextView textpriceView = (TextView) tableOneView.findViewById(R.id.news_auther);
				// One decimal place: price 8 with unit "份" shows as "￥8.0/份".
				textpriceView.setText("￥"
						+ new DecimalFormat("0.0").format(foodItem.getPrice())
						+ "/" + foodItem.getUnit());

				// The food id is the key for fetching and caching the row image.
				mImageFetcher.loadImage(foodItem.getId(), markImageView);

				return tableOneView;
			}

		}

		/**
		 * Toggles the tapped food into or out of the chosen list, updates its badge at once, then
		 * refreshes the subtitle and menu badge.
		 */
		public class OnListViewItemClickListener implements
				AdapterView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				ToggerView toggerView = (ToggerView) v
						.findViewById(R.id.view_diancai);

				// getItemId returns the position, so id indexes foodItemList directly.
				int foodid = foodItemList.get((int) id).getId();
				if (GlobalVar.isChoosed(foodid)) {
					((CopyOfFragmentImageDianCaiActivity) getActivity())
							.LoseFromChooseList(foodid);
					toggerView.getBadge().hide();
				} else {
					((CopyOfFragmentImageDianCaiActivity) getActivity())
							.ChooseCurrentFood(foodid);
					toggerView.getBadge().show();
				}
				
				((CopyOfFragmentImageDianCaiActivity) getActivity())
				.updateSubTitle();
			}
		}
	}

	public void calculateParamerts() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so the window is full screen from the first layout.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		setContentView(R.layout.fragment_pager);
		// 定义actionbar上的标题：桌号item.getName()
		setTitle(GlobalVar.select_seatitem.getName());
		// 启用系统给actionbar上面左边一个小图
		getActionBar().setDisplayHomeAsUpEnabled(true);

		calculateParamerts();

		// Loading appends to the global list, so it runs only on a fresh start; otherwise
		// restoring after recreation would duplicate items.
		if (savedInstanceState == null) {
			loadHadChooseList();
		}

		mAdapter = new FragmentDianCaiPagerAdapter(getSupportFragmentManager());
		flipper = (ViewPager) findViewById(R.id.pager);
		flipper.setAdapter(mAdapter);		
	}	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			updateSubTitle();
		}
	}

	/**
	 * The badge shows the number of chosen entries, while the subtitle totals their portions:
	 * entries with counts 3 and 1 give a badge of 2 and a subtitle of 4. It is hidden when the
	 * list is empty.
	 */
	private void refreshChooseNumberToggle() {
		if (null == badgemenu) {
			View doneView = findViewById(R.id.show_item);
			if (null != doneView) {
				badgemenu = new BadgeView(this, doneView);
				badgemenu.setBadgePosition(4);
			}
		}

		if (null != badgemenu) {
			if (GlobalVar.chooseItems.size() > 0) {
				badgemenu.show();
			} else {
				badgemenu.hide();
			}
			badgemenu.setText(String.valueOf(GlobalVar.chooseItems.size()));
		}
	}

	public void updateSubTitle() {
		int choosecounts = 0;
		for (int i = 0; i < GlobalVar.chooseItems.size(); i++) {
			choosecounts += GlobalVar.chooseItems.get(i).getCounts();
		}
		getActionBar().setSubtitle("已点" + choosecounts + "份出品");
		refreshChooseNumberToggle();
	}

	@Override
	public void onResume() {		
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		updateSubTitle();
	}

	/**
	 * The saved bill has entries separated by "//" and fields by "/" as id/counts/practice.
	 * "12/2/spicy//7/1/ " yields two items, one with practice "spicy" and one with an empty
	 * practice after trimming.
	 */
	private void loadHadChooseList() {
		StateBillUtils stateBillUtils = new StateBillUtils(this);
		String billsplitString[] = stateBillUtils.readTempBill(
				GlobalVar.select_seatitem.getCodeid()).split("//");
		if (billsplitString.length > 0) {
			for (int i = 0; i < billsplitString.length; i++) {
				String detailsplitString[] = billsplitString[i].split("/");
				// Entries without exactly three fields are skipped. For example "7/1/" splits into
				// only two parts, because split drops trailing empty strings.
				if (detailsplitString.length == 3) {
					// A non-numeric id or count throws NumberFormatException, which is not caught
					// here.
					int id = Integer.parseInt(detailsplitString[0]);
					int counts = Integer.parseInt(detailsplitString[1]);
					String pratice = detailsplitString[2].trim();

					FoodItem foodItem = GlobalVar.getFoodItemByid(id);
					// Ids with no matching food are dropped.
					if (null != foodItem) {
						ChooseItem billItem = new ChooseItem();
						billItem.setFoodItem(foodItem);
						billItem.setCounts(counts);
						billItem.setPratice(pratice);
						GlobalVar.chooseItems.add(billItem);
					}
				}
			}
		}
	}

	public void ChooseListDialog() {
		Intent intent = new Intent(this, ChooseListActivity.class);
		startActivityForResult(intent, REQUESTCODE_FANSHU);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both branches require the request to be REQUESTCODE_FANSHU. Any other combination goes
		// to the default handling.
		if ((RESULTCODE_SHOWLIST == resultCode)
				& (requestCode == REQUESTCODE_FANSHU)) {
			GlobalVar.chooseItems.clear();
		} else if ((RESULTCODE_UNLOCK == resultCode)
				& (requestCode == REQUESTCODE_FANSHU)) {
			quitFanShuActivity();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Navigate back when the user hits the ActionBar "Up" indicator.
			willBackThisActivity();
			break;
		case R.id.show_item:		
			ChooseListDialog();
			break;
		// Builds a popup with one entry per category. The entry id is the category index, which is
		// also that category's pager position.
		case R.id.contents_item:
			// 每一种分类列表

			View ftypesView = findViewById(R.id.contents_item);
			PopupMenu popup = new PopupMenu(this, ftypesView);

			Menu menu = popup.getMenu();
			for (int i = 0; i < GlobalVar.ftypeItems.size(); i++) {
				FtypeItem fItem = GlobalVar.ftypeItems.get(i);
				menu.add(0, i, 0, fItem.getName());
			}

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					flipper.setCurrentItem(item.getItemId());
					return true;
				}
			});
			popup.show();

			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Runs on every change of the query text and keeps foods whose code id, name or help code
	 * contains the query. Matches go into the global findFoodItems, which the -1 page reads.
	 */
	public void SearchFoodsByQueryText(String queryString) {

		GlobalVar.findFoodItems.clear();

		Iterator<FoodItem> iterator_foods = GlobalVar.foodItems.iterator();
		while (iterator_foods.hasNext()) {
			FoodItem fitem = iterator_foods.next();
			String foodidString = "";
			int foodidfound = foodidString.indexOf(queryString);
			int codefound = fitem.getCodeid().indexOf(queryString);
			int namefound = fitem.getName().indexOf(queryString);
			int helpcodefound = fitem.getHelpcode().indexOf(queryString);
			if ((-1 == foodidfound) & (-1 == codefound) & (-1 == namefound)
					& (-1 == helpcodefound)) {
			} else {
				GlobalVar.findFoodItems.add(fitem);
			}
		}

		// A fresh adapter is set on every call, so the search page is rebuilt from the new
		// results.
		FragmentDianCaiFoundAdapter findAdapter = new FragmentDianCaiFoundAdapter(getSupportFragmentManager());
		flipper.setAdapter(findAdapter);				
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu, menu);
		
		MenuItem searchItem = menu.findItem(R.id.actionmenu_search);
		mSearchView = (SearchView) searchItem.getActionView();
		
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Empties the results and puts the category pages back on the pager.
				GlobalVar.findFoodItems.clear();
				flipper.setAdapter(mAdapter);
				return false;
			}
		});
		
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit to the search view's default handling, since
				// results already update as text changes.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				SearchFoodsByQueryText(newText);
				return false;
			}
		});
		
		return true;
	}
	
	private void willBackThisActivity() {
		// On any page but the first, leaving only returns to page 0. On page 0 the unlock screen
		// is shown when a pattern is stored; otherwise the activity quits at once.
		if (flipper.getCurrentItem() == 0) {
			LockPatternUtils lockPatternUtils = new LockPatternUtils(this);
			if (lockPatternUtils.getLockPaternString().compareTo("") != 0) {
				Intent intent = new Intent(this, UnLockctivity.class);
				startActivityForResult(intent, REQUESTCODE_FANSHU);
			} else {
				quitFanShuActivity();
			}
		} else {
			flipper.setCurrentItem(0);
		}
	}

	private void quitFanShuActivity() {
		StateBillUtils stateBillUtils = new StateBillUtils(this);
		// Keeps the seat's bill in storage under its code id when anything is chosen and removes
		// it otherwise, so loadHadChooseList finds it next time. This runs before the choices are
		// cleared below.
		if (GlobalVar.chooseItems.size() > 0) {
			stateBillUtils.saveTempBill(GlobalVar.select_seatitem.getCodeid());
		} else {
			stateBillUtils.removeTempBill(GlobalVar.select_seatitem.getCodeid());
		}
		Intent intent = new Intent();
		setResult(RESULTCODE_SHOWLIST, intent);
		GlobalVar.chooseItems.clear();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, settings and home keys all go through willBackThisActivity and are consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				| (keyCode == KeyEvent.KEYCODE_SETTINGS)
				| (keyCode == KeyEvent.KEYCODE_HOME)) {
			willBackThisActivity();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * One page per category, and the position is passed as the category index.
	 */
	public static class FragmentDianCaiPagerAdapter extends
			FragmentStatePagerAdapter {
		public FragmentDianCaiPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return GlobalVar.ftypeItems.size();
		}

		@Override
		public Fragment getItem(int position) {
			return DianCaiListFragment.newInstance(position);
		}
	}

	/**
	 * Always exactly one page, the search results fragment with id -1.
	 */
	public static class FragmentDianCaiFoundAdapter extends
			FragmentStatePagerAdapter {

		public FragmentDianCaiFoundAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Fragment getItem(int position) {
			//查找不需要position呀
			return DianCaiListFragment.newInstance(-1);
		}
	}

	/**
	 * Appends a new entry with count 1 and an empty practice, without checking for an existing
	 * entry. The click listener checks isChoosed before calling this.
	 */
	public void ChooseCurrentFood(int chooseid) {
		ChooseItem chooseItem = new ChooseItem();
		FoodItem foodItem = GlobalVar.getFoodItemByid(chooseid);
		chooseItem.setFoodItem(foodItem);
		chooseItem.setCounts(1);
		chooseItem.setPratice("");

		GlobalVar.chooseItems.add(chooseItem);
	}

	public void LoseFromChooseList(int id) {
		// Removes the entry when one exists for the id and does nothing otherwise.
		ChooseItem chooseItem = GlobalVar.getChooseItemByid(id);
		if (chooseItem != null)
			GlobalVar.chooseItems.remove(chooseItem);
	}

}
