/*
 * Shows a three-page introduction in a ViewPager and records that it has been seen. onCreate
 * inflates the pages into mViewList, which GuidePagerAdapter serves by position, and gathers three
 * indicator buttons whose enabled state OnViewPagerChangeListener moves to the selected page. The
 * start button on the last page stores first_enter as false, opens MainActivity and finishes this
 * activity.
 */
package card.mugeda.com;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

public class GuideActivity extends Activity {

	private ArrayList<View> mViewList;
	private ViewPager mViewPager;
	private ArrayList<View> mIndicatorList;
	/**
	 * Index of the page last handled as selected, starting at 0; its indicator is disabled when
	 * another page is selected.
	 */
	private int mCurrentIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.guide);
		
		mCurrentIndex = 0;
		mViewList = new ArrayList<View>();
		mIndicatorList = new ArrayList<View>();
		mViewPager = (ViewPager)findViewById(R.id.view_pager);
		LayoutInflater inflater = this.getLayoutInflater();
		View guideView1 = inflater.inflate(R.layout.guide_1, null);
		View guideView2 = inflater.inflate(R.layout.guide_2, null);
		View guideView3 = inflater.inflate(R.layout.guide_3, null);
		mViewList.add(guideView1);
		mViewList.add(guideView2);
		mViewList.add(guideView3);
		
		mViewPager.setAdapter(new GuidePagerAdapter());
		
		Button startBtn = (Button) guideView3.findViewById(R.id.start_main_activity);
		startBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences("mucard",MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(Constants.SP_FIRSTENTER_NAME , false);
				// commit writes synchronously, so the flag is saved before this activity finishes.
				editor.commit();
				
				Intent intent = new Intent(GuideActivity.this,MainActivity.class);
				// Together these flags reuse an existing MainActivity in the task and clear
				// activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				GuideActivity.this.startActivity(intent);
				GuideActivity.this.finish();
			}
		});
		
		Button indicator_1 = (Button)this.findViewById(R.id.indicator_1);
		Button indicator_2 = (Button)this.findViewById(R.id.indicator_2);
		Button indicator_3 = (Button)this.findViewById(R.id.indicator_3);
		mIndicatorList.add(indicator_1);
		mIndicatorList.add(indicator_2);
		mIndicatorList.add(indicator_3);
		
		// Set after mIndicatorList is filled, because onPageSelected indexes into it.
		mViewPager.setOnPageChangeListener(new OnViewPagerChangeListener());
	}

	class GuidePagerAdapter extends PagerAdapter {
		
		 @Override

		    public Object instantiateItem(ViewGroup container, int position) {

		        // The same prebuilt view is added and returned as the page key, so
		        // isViewFromObject matches by identity.
		        container.addView(mViewList.get(position));

		        return mViewList.get(position);

		    }

		    @Override

		    public void destroyItem(ViewGroup container, int position, Object object) {

		        container.removeView(mViewList.get(position));

		    }

		    @Override

		    public int getCount() {

		        return mViewList.size();

		    }

		    @Override

		    public boolean isViewFromObject(View view, Object object) {

		        return view == object;

		    }

		    @Override

		    public int getItemPosition(Object object) {

		        // The default keeps every page at its position when the data set changes.
		        return super.getItemPosition(object);

		    } 
		
	}
	
	class OnViewPagerChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
            // Move the enabled indicator to the selected page
            if(position < 0 || position > mIndicatorList.size() - 1 || mCurrentIndex == position){
                return;
            }
            // For example, moving from page 0 to 2 enables indicator 2, disables indicator 0 and
            // sets mCurrentIndex to 2.
            mIndicatorList.get(position).setEnabled(true);
            mIndicatorList.get(mCurrentIndex).setEnabled(false);
            mCurrentIndex = position;
		}
		
	}
	
}
