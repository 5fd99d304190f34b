/*
 * Built around the clip in MainApp.mediaProcess, with listener objects writing back into this
 * activity's package-private fields. A picked effect goes through useEffect into selectedEffect
 * and the box, and drags replace boxStart and boxEnd. onAddEffectClick snapshots these into an
 * EffectBuilder appended to the order list, and onRenderClick queues the conversion and closes.
 * Whenever selectedEffect is non-null, useEffect has already set both corners.
 */
package com.ixmetor.extremevfx;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ixmetor.extremevfx.dialog.EffectPicker;
import com.ixmetor.extremevfx.ffmpegsupport.FFmpegCommand;
import com.ixmetor.extremevfx.helper.EffectBuilder;
import com.ixmetor.extremevfx.helper.ListItemShadow;
import com.ixmetor.extremevfx.helper.MediaProcess;
import com.ixmetor.extremevfx.model.EffectItem;
import com.ixmetor.extremevfx.popup.BalloonPopup;
import com.ixmetor.extremevfx.views.SortableListView;
import com.ixmetor.extremevfx.views.SpecialEffect;

/**
 * Editor: places effects over a frame of the picked clip, lists them in render order and hands
 * them to the renderer.
 */
public class VideoDetailActivity extends Activity {

	SpecialEffect effectBox;
	SeekBar startTimeBar;
	BalloonPopup balloon;
	EffectSorterAdapter sorterAdapter;
	/**
	 * Stays null until an effect is picked, which blocks onAddEffectClick.
	 */
	EffectItem selectedEffect = null;
	/**
	 * The effect box's corners in clip pixels.
	 */
	Point boxStart;
	Point boxEnd;
	private CheckBox flipBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_detail);

		// A new clip starts with no effects
		MainApp.effectBuilders.clear();
		MediaProcess clip = MainApp.mediaProcess;

		ImageView framePreview = (ImageView) findViewById(R.id.framePreview);
		effectBox = (SpecialEffect) findViewById(R.id.effectBox);
		startTimeBar = (SeekBar) findViewById(R.id.startTime);
		flipBox = (CheckBox) findViewById(R.id.flip);
		SortableListView effectOrder = (SortableListView) findViewById(R.id.effectOrder);

		// The frame and the box share one size that keeps the clip's aspect, as wide as the screen
		// and at most half its height
		int viewWidth = MainApp.getInstance().getScreenWidth();
		// The clip's width and height must be non-zero here. A 1280x720 clip on a 1080x1920 screen
		// gives 1080*720/1280 = 607, under 960, so it stays 1080x607. A 720x1280 clip gives 1920,
		// over 960, so the height becomes 960 and the width 960*720/1280 = 540.
		int viewHeight = viewWidth * clip.getHeight() / clip.getWidth();
		if (viewHeight > MainApp.getInstance().getScreenHeight() / 2) {
			viewHeight = MainApp.getInstance().getScreenHeight() / 2;
			viewWidth = viewHeight * clip.getWidth() / clip.getHeight();
		}
		framePreview.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
		effectBox.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
		// The box gets both the view size and the clip size, so it can relate view pixels to clip
		// pixels.
		effectBox.setImageSize(viewWidth, viewHeight);
		effectBox.setSourceSize(clip.getWidth(), clip.getHeight());
		effectBox.setOnBoxChangedListener(new EffectBoxListener(this));
		framePreview.setImageBitmap(BitmapFactory.decodeFile(clip.getPreviewPath()));

		// The duration is in seconds, so the bar counts milliseconds: a 12.5 s clip gives max
		// 12500, the unit that the balloon and trimStartMs use.
		startTimeBar.setMax((int) (clip.getDuration() * 1000));
		startTimeBar.setOnSeekBarChangeListener(new StartTimeListener(this));
		balloon = new BalloonPopup(this);

		// sorterAdapter is shared with EffectMoveListener, which reorders its effects when one is
		// dropped.
		sorterAdapter = new EffectSorterAdapter(this, this);
		effectOrder.setAdapter(sorterAdapter);
		effectOrder.setShadowProvider(new ListItemShadow(effectOrder));
		effectOrder.setOnPositionChangeListener(new EffectMoveListener(this));
	}

	public void onChooseEffectClick(View view) {
		EffectPicker picker = new EffectPicker(this);
		picker.loadItems();
		// An empty picker still opens; the toast only points the user to the market for effects.
		if (picker.empty) {
			Toast.makeText(this, R.string.getEffectsInMarket, Toast.LENGTH_LONG).show();
		}
		picker.setListener(new EffectChosenListener(this));
		picker.buildDialog();
		picker.show();
	}

	/**
	 * Called by EffectChosenListener. The corners are reset from where the box sits now, so a new
	 * effect uses that spot even if the box was not dragged.
	 */
	final void useEffect(EffectItem effect) {
		selectedEffect = effect;
		effectBox.setBoxImage(effect.thumbnail);
		boxStart = new Point(effectBox.getStart());
		boxEnd = new Point(effectBox.getEnd());
		// Only an effect that plays once starts at a picked time; a looping one runs the whole clip
		startTimeBar.setProgress(0);
		// Resetting progress to 0 first makes each newly picked effect start from the clip start.
		startTimeBar.setVisibility(isLooping(effect) ? View.GONE : View.VISIBLE);
	}

	public void onFlipClick(View view) {
		effectBox.setFlipped(flipBox.isChecked());
	}

	public void onAddEffectClick(View view) {
		// Nothing is chosen yet, and boxStart and boxEnd may still be null.
		if (selectedEffect == null) {
			return;
		}
		EffectBuilder builder = new EffectBuilder();
		builder.mInfo = MainApp.mediaProcess;
		builder.movieInfo = selectedEffect;
		// Copies, so no two added effects share a Point object.
		builder.overlayPosition = new Point(boxStart);
		builder.overlayEnd = new Point(boxEnd);
		builder.loopEnabled = isLooping(selectedEffect);
		builder.hflipEnabled = flipBox.isChecked();
		// Looping effects ignore the bar and start at 0 ms.
		builder.trimStartMs = builder.loopEnabled ? 0 : startTimeBar.getProgress();
		builder.effectLabel = selectedEffect.label;
		// Position getCount() appends the effect at the end of the order list.
		sorterAdapter.addEffect(builder, sorterAdapter.getCount());
		sorterAdapter.notifyDataSetChanged();
	}

	public void onRenderClick(View view) {
		// The conversion is only queued, and finishing does not wait for it.
		FFmpegCommand.enqueueConversion();
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing the balloon keeps the popup from outliving the activity's window.
		balloon.dismiss();
	}

	private static boolean isLooping(EffectItem effect) {
		// Putting the constant first makes a null loopRequired count as not looping instead of
		// throwing.
		return "yes".equals(effect.loopRequired);
	}
}
