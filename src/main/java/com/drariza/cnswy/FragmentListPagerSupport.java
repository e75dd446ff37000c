/*
 * Shows the menu for the currently selected seat as a swipeable pager with one list page per food
 * type, and lets the user tick foods into the shared GlobalVar.chooseItems selection. On a fresh
 * start it reloads the seat's saved temporary bill into that selection. Each list click adds or
 * removes one entry and refreshes the action-bar subtitle and badge. Typing in the search view
 * swaps the pager to a one-page adapter of matches, and closing the search puts the per-type pager
 * back. Leaving goes through an optional unlock screen, then saves or removes the temporary bill,
 * clears the selection and finishes with RESULTCODE_SHOWLIST.
 */
package com.drariza.cnswy;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.drariza.structs.ChooseItem;
import com.drariza.structs.FoodItem;
import com.drariza.utils.StateBillUtils;
import com.readystatesoftware.viewbadger.BadgeView;
import com.wgs.jiesuo.LockPatternUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Hosts the category pager and handles back, search and selection; its fragments call back into it
 * through getActivity() casts, so they only work inside this activity.
 */
public class FragmentListPagerSupport extends Activity {

	/**
	 * Result code from the unlock screen that makes onActivityResult go on with quitting.
	 */
	public static final int RESULTCODE_UNLOCK = 2; 

	/**
	 * Request code used for both ChooseListActivity and the unlock screen, so onActivityResult
	 * tells them apart only by result code.
	 */
	public static final int REQUESTCODE_FANSHU = 0; 
	/**
	 * When this result code comes back from a started screen the selection is cleared; this
	 * activity also returns it when it finishes.
	 */
	public static final int RESULTCODE_SHOWLIST = 1; 
	
	private FragmentListPagerSupportAdapter mAdapter = null;
    private ViewPager flipper = null;
    private SearchView mSearchView = null;
    
    /**
     * Count badge on the show_item action view; it stays null until that view exists, and after
     * that it is created once and reused.
     */
    private BadgeView badgemenu = null;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// 全屏显示
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 设置视图
		setContentView(R.layout.fragment_pager);
		
		// The title comes from the seat picked before this screen opened, so
		// GlobalVar.select_seatitem must be non-null here.
		setTitle(GlobalVar.select_seatitem.getName());
		
		// 左上角显示的应用程序图标是否可以点击,默认为false,设置true后当actionbar左上角图标变为可以点击状态
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// 已选择的菜品
		if (savedInstanceState == null) {
			// GlobalVar.chooseItems is static and outlives a recreated activity, so the saved bill
			// is appended only on a fresh start; reloading after a configuration change would add
			// every entry a second time.
			loadHadChooseList();
		}

		// 初始化
        mAdapter = new FragmentListPagerSupportAdapter(getFragmentManager());
        
        flipper = (ViewPager) findViewById(R.id.pager);
        // The pager starts on the per-type adapter; the search code later sets another adapter on
        // the same pager, and onClose sets this one back.
        flipper.setAdapter(mAdapter);
	}

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus, for example after a started screen closes, refreshes the subtitle and
		// badge so they match the selection as it now stands.
		if (hasFocus) {
			updateSubTitle();
		}
	}
	
	private void refreshChooseNumberToggle() {
		// show_item belongs to the options menu, so findViewById can return null before the menu
		// is built; nothing is shown then, and the next call tries again.
		if (null == badgemenu) {
			View showView = (View) findViewById(R.id.show_item);
			if (null != showView) {
				badgemenu = new BadgeView(this, showView);
				badgemenu.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
			}
		}
		if (null != badgemenu) {
			if (GlobalVar.chooseItems.size() > 0) {
				badgemenu.show();
			} else {
				badgemenu.hide();
			}
			// The badge counts entries, not portions: two entries with counts 2 and 3 show 2 here,
			// while the subtitle shows 5.
			badgemenu.setText(String.valueOf(GlobalVar.chooseItems.size()));
		}
	}
	
    /**
     * Sums getCounts() over every selected entry for the subtitle and then refreshes the badge; it
     * only reads the selection, so fragments, clicks, focus changes and restarts can all call it
     * freely.
     */
    public void updateSubTitle() {
	// 设置选择了的菜品
	int choosecounts = 0;
	for (int i = 0; i < GlobalVar.chooseItems.size(); i++) {
		choosecounts+=GlobalVar.chooseItems.get(i).getCounts();
	}
	getActionBar().setSubtitle("已点" + choosecounts + "份出品");
	refreshChooseNumberToggle();
    }
    
		@Override
		protected void onRestart() {
	      super.onRestart();
	      updateSubTitle();
	    }
		// 读取保存的已经选择的菜品
		private void loadHadChooseList() {
		// The saved bill holds entries separated by "//", each written as id/counts/practice; for
		// "12/2/ //15/1" the first entry loads with count 2 and an empty practice, and the second
		// has only two fields and is skipped.
		StateBillUtils stateBillUtils = new StateBillUtils(this);
		String billString = stateBillUtils.readTempBill(GlobalVar.select_seatitem.getCodeid());
		String billspliteString[] = billString.split("//");
		if (billspliteString.length > 0) {
				for (int i = 0; i < billspliteString.length; i++) {
				    String detailsplitString[] = billspliteString[i].split("/");
					// Entries without exactly three fields are skipped; split drops trailing empty
					// strings, so "15/1/" also gives two fields and is skipped.
					if (3 == detailsplitString.length) {
					    // A non-numeric id or count throws NumberFormatException out of onCreate.
					    int id = Integer.parseInt(detailsplitString[0]);
					    int counts = Integer.parseInt(detailsplitString[1]);
					    String pratice = detailsplitString[2].trim(); 
							FoodItem foodItem = GlobalVar.getFoodItemByid(id);
							// Ids with no matching food in GlobalVar are dropped without notice.
							if (foodItem != null) {
							    ChooseItem billItem = new ChooseItem();
							    billItem.setFoodItem(foodItem);
							    billItem.setCounts(counts);
							    billItem.setPratice(pratice);
								GlobalVar.chooseItems.add(billItem);
							}
						}
					}
				}// if(billspliteString.length>0)
		}
	
	
	/**
	 * Opens the selected-items list; its result arrives in onActivityResult under
	 * REQUESTCODE_FANSHU.
	 */
	public void ChooseListDialog() {
		Intent intent = new Intent(FragmentListPagerSupport.this,
				ChooseListActivity.class);
		startActivityForResult(intent, REQUESTCODE_FANSHU);
	}

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
		// Both operands are plain booleans, so the non-short-circuit & gives the same result as
		// &&.
		if ((requestCode == REQUESTCODE_FANSHU)
				& (resultCode == RESULTCODE_SHOWLIST)) {
		    // The subtitle is not updated here; it catches up when window focus returns.
		    GlobalVar.chooseItems.clear();
		} else if ((requestCode == REQUESTCODE_FANSHU)
				& (resultCode == RESULTCODE_UNLOCK)) {
		    // A successful unlock continues the quit that willBackThisActivity started.
		    quitFanShuActivity();
		} else {
		    super.onActivityResult(requestCode, resultCode, data);
		}
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean dealed = true;
		switch (item.getItemId()) {
		case android.R.id.home:
		    // The action-bar home icon takes the same two-step back path as the Back key.
		    willBackThisActivity();
			break;
		case R.id.show_item:
		    ChooseListDialog();
			break;
		case R.id.contents_item:
				View ftypesView = (View) findViewById(R.id.contents_item);
				// The popup is anchored on the contents_item action view.
				PopupMenu popup = new PopupMenu(this, ftypesView);

				Menu menu = popup.getMenu();
				// Each item's id is its index in GlobalVar.ftypeItems, which is also that type's
				// page index in the per-type adapter.
				for (int i = 0; i < GlobalVar.ftypeItems.size(); i++) {
					menu.add(i, i, Menu.NONE, GlobalVar.ftypeItems.get(i)
							.getName());
				}

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
					    // Jumps straight to the tapped type's page; for example, the third type
					    // has id 2 and opens page 2.
					    flipper.setCurrentItem(item.getItemId());
						return true;
					}
				});

				popup.show();
			break;
		default:
	        dealed = super.onOptionsItemSelected(item);
			break;
		}
		return dealed;
	}

	

    /**
     * One page per food type, in GlobalVar.ftypeItems order; as a state adapter it destroys pages
     * that are far off screen and rebuilds them through getItem, so a rebuilt page reads GlobalVar
     * again.
     */
    public static class FragmentListPagerSupportAdapter extends FragmentStatePagerAdapter {
        public FragmentListPagerSupportAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return GlobalVar.ftypeItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            return ArrayListFragment.newInstance(position);
        }
    }


    /**
     * One list page: id -1 shows the search results, and any other id is an index into
     * GlobalVar.ftypeItems.
     */
    public static class ArrayListFragment extends ListFragment {
        /**
         * Page id from the arguments; onCreateView uses it again for the header.
         */
        int mId;
        /**
         * Snapshot of the page's foods taken in onCreate; list positions index into it.
         */
        private List<FoodItem> foodItemList = new ArrayList<FoodItem>();

        static ArrayListFragment newInstance(int id) {
        	ArrayListFragment f = new ArrayListFragment();

            // Supply id input as an argument.
            Bundle args = new Bundle();
            args.putInt("id", id);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the page falls back to index 0, the first food type.
            mId = getArguments() != null ? getArguments().getInt("id") : 0;
            int ftypeid = -2;
            foodItemList.clear();
            // The search page copies GlobalVar.findFoodItems as it is at this moment, so new
            // results only show on a newly created fragment.
            if (-1 == mId) {
                for (int i = 0; i < GlobalVar.findFoodItems.size(); i++) {
                    foodItemList.add(GlobalVar.findFoodItems.get(i));
                }
            } else {
                // A type page keeps, in menu order, every food whose ftypeid equals the type's id;
                // a type with no foods gives an empty list.
                ftypeid = GlobalVar.ftypeItems.get(mId).getId();
                Iterator<FoodItem> iterator_foods = GlobalVar.foodItems.iterator();
                FoodItem fitem;
                while (iterator_foods.hasNext()) {
                    fitem = iterator_foods.next();
                    if (ftypeid == fitem.getFtypeid()) {
                        foodItemList.add(fitem);
                    }
                }
            }
        }

        @Override
        public void onStart() {
            // Refreshing on start keeps the subtitle right whichever page becomes visible first;
            // the host must be FragmentListPagerSupport.
            super.onStart();
            ((FragmentListPagerSupport) getActivity()).updateSubTitle();
        }

        @Override
        public void onResume() {
            super.onResume();
            Log.d("onResume", "onResume");
            // Reapplies each row's checked state from the shared selection, since clicks on
            // another page or on the search page change it too.
            for (int i = 0; i < foodItemList.size(); i++) {
                getListView().setItemChecked(i,
                        GlobalVar.isChoosed(foodItemList.get(i).getId()));
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_pager_list, container,false);
            View tv = v.findViewById(R.id.text);
            // The header names the food type, or marks the page as the search page when mId is -1.
            if (mId == -1) {
                ((TextView)tv).setText("※搜索页面※");
            } else {
                ((TextView)tv).setText("※" + GlobalVar.ftypeItems.get(mId).getName() + "※");
            }
            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Log.d("onActivityCreated", "onActivityCreated");
            // Multiple choice lets the ListView keep a checkmark on each row; rows are built here
            // and not in onCreate because getListView needs the created view.
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
            FoodItem fItem = null;
            for (int i = 0; i < foodItemList.size(); i++) {
                fItem = foodItemList.get(i);
                HashMap<String, String> oneMap = new HashMap<String, String>();
                // Row numbers start at 1 on every page, so the first food of each type shows 1.
                oneMap.put("foodxuhao", String.valueOf(i+1));
                oneMap.put("foodname", fItem.getName());
                // The price always has one decimal place, so a price of 12 with unit "kg" shows
                // ￥12.0/kg.
                oneMap.put("foodprice", "￥"
                        + new DecimalFormat("0.0")
                                .format(fItem.getPrice()) + "/"
                        + fItem.getUnit());
                itemList.add(oneMap);
            }
            // The three keys map, in order, to the three TextViews of the row layout.
            SimpleAdapter listAdapter = new SimpleAdapter(
                    getActivity(),
                    itemList,
                    R.layout.fragment_pager_list_item,
                    new String[] { "foodxuhao", "foodname", "foodprice" },
                    new int[] { R.id.tv_foodxuhao, R.id.tv_foodname,
                            R.id.tv_foodprice });
            setListAdapter(listAdapter);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // The clicked position indexes foodItemList directly; the rows were built from it in
            // the same order.
            int foodid = foodItemList.get(position).getId();
            // Toggles the food. A chosen food is removed, and an unchosen one is added with count
            // 1. In multiple-choice mode the ListView flips its own checkmark on the same click,
            // so the two stay in step.
            if (GlobalVar.isChoosed(foodid)) {
                ((FragmentListPagerSupport) getActivity())
                        .LoseFromChooseList(foodid);
            } else {
                ((FragmentListPagerSupport) getActivity())
                        .ChooseCurrentFood(foodid);
            }
            ((FragmentListPagerSupport) getActivity()).updateSubTitle();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        
        // The search view is the action view of actionmenu_search; the listeners below change the
        // pager's adapter.
        MenuItem searchItem = menu.findItem(R.id.actionmenu_search);
        mSearchView = (SearchView) searchItem.getActionView();
        
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search drops the results and sets the per-type adapter again, which
                // rebuilds its pages; returning false keeps the view's default close behaviour.
                GlobalVar.findFoodItems.clear();
                flipper.setAdapter(mAdapter);
                return false;
            }
        });
        
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, because the results already follow each text
                // change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke runs the search again and replaces the pager adapter.
                SearchFoodsByQueryText(newText);
                return false;
            }
        });
        return true;
    }
    
    /**
     * Rebuilds GlobalVar.findFoodItems, in menu order, with every food whose code id, name or help
     * code contains the query as a case-sensitive substring; for example, the query "ab" matches a
     * food named "crab" by its name.
     */
    public void SearchFoodsByQueryText(String queryString) {
        GlobalVar.findFoodItems.clear();
        FoodItem fitem;
        for (Iterator<FoodItem> iterator_foods = GlobalVar.foodItems.iterator(); iterator_foods.hasNext();) {
            fitem = iterator_foods.next();
            String foodidString = "";
            int foodidfound = foodidString.indexOf(queryString);
            int codefound = fitem.getCodeid().indexOf(queryString);
            int namefound = fitem.getName().indexOf(queryString);
            int helpcodefound = fitem.getHelpcode().indexOf(queryString);

            if ((-1 != foodidfound) | (-1 != codefound) | (-1 != namefound)
                    | (-1 != helpcodefound)) {
                GlobalVar.findFoodItems.add(fitem);
            }
        }
        // A new adapter instance each time makes the ViewPager drop the old page and create a
        // search fragment that reads the fresh results.
        FragmentListPagerFoundAdapter findAdapter = new FragmentListPagerFoundAdapter(getFragmentManager());
        flipper.setAdapter(findAdapter);
    }
    
    
    /**
     * Single-page adapter whose only page is the search list, id -1.
     */
    public static class FragmentListPagerFoundAdapter extends FragmentStatePagerAdapter {
        public FragmentListPagerFoundAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            return ArrayListFragment.newInstance(-1);
        }
    }
    
    /**
     * Back works in two steps: from any later page it returns to the first page, and from the
     * first page it starts quitting.
     */
    private void willBackThisActivity() {
    	if (flipper.getCurrentItem()==0) {
        	LockPatternUtils lockPatternUtils = new LockPatternUtils(this);
        	// When a lock pattern is set, the unlock screen opens first, and the quit resumes in
        	// onActivityResult when RESULTCODE_UNLOCK comes back.
        	if (lockPatternUtils.getLockPaternString().compareTo("") != 0) {
    		// 需要解锁	
    			Intent intent = new Intent(FragmentListPagerSupport.this, UnLockctivity.class);
			    startActivityForResult(intent, REQUESTCODE_FANSHU);
        	} else {
                quitFanShuActivity(); 
        	}
    	} else {
    	    flipper.setCurrentItem(0);
    	}
    }
    /**
     * Keeps this seat's selection before clearing it. A non-empty selection is saved as the
     * temporary bill, and an empty one removes any saved bill, so a later visit starts blank. It
     * then returns RESULTCODE_SHOWLIST and finishes.
     */
    private void quitFanShuActivity() {
        StateBillUtils stateBillUtils = new StateBillUtils(this);

        if (GlobalVar.chooseItems.size() > 0) {
            stateBillUtils.saveTempBill(GlobalVar.select_seatitem.getCodeid());
        } else {
            stateBillUtils.removeTempBill(GlobalVar.select_seatitem.getCodeid());
        }
        
        Intent intent = new Intent();
		setResult(RESULTCODE_SHOWLIST, intent);
		// The selection is cleared only after it has been saved or the bill removed, so the next
		// screen starts with an empty selection.
		GlobalVar.chooseItems.clear();
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, Home and key code 176 are all consumed and sent through the two-step back path
        // instead of closing the activity directly.
        if ((KeyEvent.KEYCODE_BACK == keyCode) | (KeyEvent.KEYCODE_HOME == keyCode)
                | (176 == keyCode)) {
        	willBackThisActivity();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

	
	/**
	 * Adds a new entry with count 1 and an empty practice, without checking for an existing one;
	 * the list click calls it only after isChoosed returned false.
	 */
	public void ChooseCurrentFood(int chooseid) {
	    ChooseItem chooseItem = new ChooseItem();
	    FoodItem foodItem = GlobalVar.getFoodItemByid(chooseid);
	    chooseItem.setFoodItem(foodItem);
	    chooseItem.setCounts(1);
	    chooseItem.setPratice("");		
		GlobalVar.chooseItems.add(chooseItem);
	}

	/**
	 * Removes the entry for the given food id when one is found; an unknown id changes nothing.
	 */
	public void LoseFromChooseList(int id) {
	    ChooseItem chooseItem = GlobalVar.getChooseItemByid(id);
		if (chooseItem != null)
			GlobalVar.chooseItems.remove(chooseItem);
	}

	
}
