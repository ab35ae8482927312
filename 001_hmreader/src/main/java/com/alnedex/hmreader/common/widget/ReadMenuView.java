/*
 * Implements the reader's overlay menu: a top action bar, a bottom main menu, a chapter-seek panel
 * and a settings panel for font size, brightness, theme, flip mode, font face and screen rotation.
 * Taps, drags and checkbox changes become persisted ReadConfig/BookConfig values, ReadMenuCallback
 * calls to the host, local broadcasts and statistics reports. The main layout is inflated once in
 * onFinishInflate, while the settings layout is swapped between a portrait and a landscape
 * variant, and setupMenu re-runs after each swap to rebind it. setBook must be called to choose
 * the web-book or normal-book arrangement, and toggleRotateScreen with onConfigurationChanged
 * forms a two-step handshake for rotating.
 */
package com.alnedex.hmreader.common.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.iflytek.lab.bean.Boolean3;
import com.iflytek.lab.bean.IntPair;
import com.iflytek.lab.skin.SkinManager;
import com.iflytek.lab.statusbar.ImmersiveStatusBar;
import com.iflytek.lab.statusbar.ImmersiveTools;
import com.iflytek.lab.util.CommonUtils;
import com.iflytek.lab.util.IflyHelper;
import com.iflytek.lab.util.NumberUtils;
import com.iflytek.lab.util.ScreenCompat;
import com.iflytek.lab.util.ViewUtils;
import com.iflytek.lab.widget.HMToast;
import com.iflytek.lab.widget.MarqueeTextView;
import com.iflytek.lab.widget.NoDoubleClickListener;
import com.alnedex.hmreader.R;
import com.alnedex.hmreader.app.base.HMBaseActivity;
import com.alnedex.hmreader.app.bean.Book;
import com.alnedex.hmreader.app.bean.IBook;
import com.alnedex.hmreader.app.bean.ICatalogItem;
import com.alnedex.hmreader.app.bean.WebBook;
import com.alnedex.hmreader.app.bean.WebChapterInfo;
import com.alnedex.hmreader.app.biz.AppModule;
import com.alnedex.hmreader.app.biz.book.BookConfig;
import com.alnedex.hmreader.app.biz.book.anchor.bean.VirtualResult;
import com.alnedex.hmreader.app.biz.book.anchor.presenter.AnchorPresenter;
import com.alnedex.hmreader.app.biz.book.domain.Font;
import com.alnedex.hmreader.app.biz.book.domain.ReadBackground;
import com.alnedex.hmreader.app.biz.book.domain.VirtualAnchor;
import com.alnedex.hmreader.app.biz.book.readstat.BookReadStat;
import com.alnedex.hmreader.app.biz.book.reading.data.font.FontStorage;
import com.alnedex.hmreader.app.biz.book.reading.data.theme.ReaderConfigStore;
import com.alnedex.hmreader.app.biz.book.reading.service.PlayerService;
import com.alnedex.hmreader.app.biz.book.reading.ui.FontDialog;
import com.alnedex.hmreader.app.biz.book.reading.ui.ThemeAdapter;
import com.alnedex.hmreader.app.biz.common.HMApp;
import com.alnedex.hmreader.app.biz.common.transform.CoverTransforms;
import com.alnedex.hmreader.app.biz.config.ReadConfig;
import com.alnedex.hmreader.app.biz.nightmode.NightModeManager;
import com.alnedex.hmreader.app.biz.shelf.repository.local.ShelfRepository;
import com.alnedex.hmreader.app.biz.user.login.LoginChecker;
import com.alnedex.hmreader.app.biz.user.vip.callback.VipOpenCallback;
import com.alnedex.hmreader.common.util.ExceptionHandler;

import java.io.File;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Every setting change is routed to the host through menuCallback, which may be null; each call
 * site checks it, so with no callback only local UI and persisted config change.
 */
public class ReadMenuView extends RelativeLayout {
	private ImageView playAudioImage, readerModeBackButton, closeButton;
	private MarqueeTextView urlText;
	private View backButton, playAudioLayout;
	private TextView anchorNameText, addToShelfText, webModeText;
	View fontLayout, statusBar;
	ImageView fontTagImage;
	Button flipScrollButton;
	TextView catalogText, changeFontText;
	LinearLayout chapterLayout;
	SeekBar chapterSeekBar;
	private ViewGroup secondaryMenuLayout;
	ViewGroup mainMenuLayout, settingMenuLayout;
	TextView chapterNameText, chapterProgressText;
	ImageView downloadButton;
	View updateBubble;
	ImageView listenImage;
	/**
	 * Mirrors the last setDownloadBtnState argument; toggleDayNight uses it to redraw the download
	 * icon, and the download click handler reads it in debug builds.
	 */
	private boolean downloaded;
	ViewStub guideListenStub;
    View brightLayout;
    View fontDecreaseButton, fontIncreaseButton;
    private View chapterSeekBarButton;
    View settingsButton, moreButton;
    TextView dayNightText,fontSizeText;
    SeekBar brightSeekBar;
	CheckBox systemBrightCheckBox;
	LinearLayout progressLayout;
	private ViewGroup guideListenLayout;
	private View closeGuideListenButton;
	Button nextChapterButton, previousChapterButton;
    GridView themeGridView;
	LinearLayout vipExpiredLayout;
	TextView vipTipsText, vipButton;
	ImageView closeVipTipsButton;
    private Animation settingsEnterAnim, settingsExitAnim;
	private Animation toolbarEnterAnim, toolbarExitAnim;
    private Animation fadeInAnim, fadeOutAnim;
	private View rotateScreenLayout;

	/**
	 * True only while a chapter drag that began with seeking enabled is in progress;
	 * setChapterProgress ignores external updates meanwhile so the thumb does not jump under the
	 * finger.
	 */
	private boolean seekBarTracking = false;
    private ThemeAdapter themeAdapter;
    private LayoutInflater inflater;
    ViewGroup actionBar;
    View bottomMenu;
    private Animation imageAnim;
	private IBook book;
	private int orientation;
	/**
	 * Set by toggleRotateScreen and cleared by onConfigurationChanged, so only rotations this view
	 * requested cause the settings panel to be rebuilt.
	 */
	private boolean orientationChanging = false;
	private boolean rotateScreenEnabled = true;

	private FontDialog.FontChangeListener fontChangeListener;

	private ReadMenuCallback menuCallback;
    Button flipEmulateButton, flipCoverButton,flipNoneButton;
    private View verifiedTag;
	/**
	 * Resource id of the settings layout currently inflated into secondaryMenuLayout;
	 * inflateSettings compares against it so asking for the same layout twice leaves the existing
	 * views and their state alone.
	 */
	private int currentLayoutRes = 0;

	public void setOnFontChangedListener(FontDialog.FontChangeListener listener) {
		this.fontChangeListener = listener;
	}

	public void setReadMenuViewInterface(ReadMenuCallback menuCallback) {
		this.menuCallback = menuCallback;
	}

	/**
	 * Host-side contract: the menu never changes the page, theme or brightness itself, it only
	 * reports the user's choice through these methods.
	 */
	public interface ReadMenuCallback {
		void setFontSize(int fontSize);

		void showDialog(DialogFragment dialogFragment, String tag);

		void applyTheme(String theme);

		void setBrightness(float brightness);

		float getBrightness();

		void onChapterSeek(float percent);

        void onMenuVisibilityChanged(boolean visible);

		void onMenuHidden(boolean hidden);

		void onAudioPaused();

		void onNextChapter();

		void onPreviousChapter();

		boolean isChapterSeekEnabled();

		void onChapterDragging(float percent, LinearLayout layout, TextView textView1, TextView textView2);

		void onThemeSelected(int theme);

		void onCatalogClick();

		void onDownload();

		void setOrientation(int orientation);

		void onCloseVip();

		void onReaderModeBack();

		void onWebMode();

		void onAddToShelf();

		void onClose();

		void onBack();
	}

	/**
	 * Maps a 1-based font level (first column) to a pixel font size (second column); index = level
	 * - 1, so level 4 sits at index 3 and gives 34.
	 */
	public static final int[][] fontSizeTable = { { 1, 28 }, { 2, 30 }, { 3, 32 }, { 4, 34 }, { 5, 36 }, { 6, 38 }, { 7, 40 },
			{ 8, 42 }, { 9, 46 }, { 10, 50 }, { 11, 54 }, { 12, 64 }, { 13, 76 } };

	public ReadMenuView(Context context) {
		this(context, null);
	}

	public ReadMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Stored orientation is normalised to exactly landscape or portrait; any other value, such as
	 * an undefined orientation, is treated as portrait.
	 */
	public ReadMenuView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    orientation = BookConfig.getInstance().getOrientation();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		} else {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		}
	}

	/**
	 * Order matters here: animations are loaded first, then the main layout is inflated so
	 * bindViews can find its views, then the settings layout is inflated hidden, and only then can
	 * setupMenu reach themeGridView, brightSeekBar and the other settings views.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
        Context context = getContext();
        initAnimations(context);
		inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_read_menu, this);
		bindViews();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            inflateSettings(R.layout.layout_read_settings_h, GONE);
		} else {
            inflateSettings(R.layout.layout_read_settings, GONE);
		}

		setupMenu();
	}

	/**
	 * Looks up each view of the main layout and wires its listener; settings-panel views are bound
	 * separately in inflateSettings because that layout is replaced on rotation.
	 */
	private void bindViews() {
		backButton = findViewById(R.id.btn_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackClick();
			}
		});

        readerModeBackButton = (ImageView)findViewById(R.id.btn_reader_mode_back);
		readerModeBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menuCallback != null) {
					menuCallback.onReaderModeBack();
				}
			}
		});

        closeButton = (ImageView)findViewById(R.id.close);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menuCallback != null) {
					menuCallback.onClose();
				}
			}
		});

		urlText = (MarqueeTextView)findViewById(R.id.edit_url);

		addToShelfText = (TextView)findViewById(R.id.add_to_shelf);
		addToShelfText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menuCallback != null) {
					menuCallback.onAddToShelf();
				}
				// The add-to-shelf entry hides itself after forwarding the tap, whether or not a
				// callback is set.
				addToShelfText.setVisibility(GONE);
			}
		});

		webModeText = (TextView)findViewById(R.id.web_mode);
		webModeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menuCallback != null) {
					menuCallback.onWebMode();
				}
			}
		});

		// Container that receives the settings layout; inflateSettings does nothing while this is
		// null.
		secondaryMenuLayout = (ViewGroup)findViewById(R.id.secondary_menu_layout);

		statusBar = findViewById(R.id.status_bar);

		chapterLayout = (LinearLayout)findViewById(R.id.layout_chapter);
		chapterLayout.setVisibility(GONE);
		chapterSeekBar = (SeekBar)findViewById(R.id.chapter_seekBar);
		// The listener only forwards; the drag logic lives in onChapterSeekStart,
		// onChapterProgressChanged and onChapterSeekStop.
		chapterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				onChapterProgressChanged(seekBar, progress, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				onChapterSeekStart(seekBar);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				onChapterSeekStop(seekBar);
			}
		});

		mainMenuLayout = (ViewGroup) findViewById(R.id.main_menu_layout);

		moreButton = findViewById(R.id.btn_more);

		catalogText = (TextView) findViewById(R.id.btn_text_catalog_text);
		catalogText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCatalogClick();
			}
		});

		chapterSeekBarButton = findViewById(R.id.btn_chapter_seekBar);
		chapterSeekBarButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showChapterLayout();
			}
		});

		settingsButton = findViewById(R.id.btn_settings);
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettings();
			}
		});

		dayNightText = (TextView)findViewById(R.id.day_night_text);
		dayNightText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDayNight();

			}
		});

		playAudioImage = (ImageView)findViewById(R.id.play_audio);
		playAudioImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A book that cannot be played only shows a toast; otherwise a playing player is
				// paused and the listen bar hidden, and an idle one is handed to the host with
				// onThemeSelected(1).
				if (book != null && !book.canPlay()) {
					HMToast.show(getContext(), R.string.book_not_support_read);
				} else {
					PlayerService playerService = HMApp.getPlayer();
					if (playerService != null && playerService.isPlaying()) {
						playerService.pause();
						playAudioLayout.setVisibility(GONE);
						setPlayImage(R.drawable.read_listen_play_audio);
						if (menuCallback != null) {
							menuCallback.onAudioPaused();
						}
					} else {
						if (menuCallback != null) {
							menuCallback.onThemeSelected(1);
						}
					}
					// The play state decides whether the normal or the listening flip mode is
					// highlighted, so the flip buttons are refreshed after any play/pause change.
					updateFlipButtons();
				}
			}
		});

		listenImage = (ImageView)findViewById(R.id.btn_listen);

		verifiedTag = findViewById(R.id.tag_verified);

		previousChapterButton = (Button)findViewById(R.id.btn_previous_chapter);
		previousChapterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previousChapter();
			}
		});

		nextChapterButton = (Button)findViewById(R.id.btn_next_chapter);
		nextChapterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextChapter();
			}
		});

		bottomMenu = findViewById(R.id.layout_bottom_menu);
		actionBar= (ViewGroup)findViewById(R.id.actionbar);

		progressLayout = (LinearLayout)findViewById(R.id.change_read_progress_layout);
		progressLayout.setVisibility(View.GONE);
		chapterNameText = (TextView)findViewById(R.id.chapter_name);
		chapterProgressText = (TextView)findViewById(R.id.chapter_progress);

		downloadButton = (ImageView)findViewById(R.id.btn_download);
		// NoDoubleClickListener filters rapid repeat taps; in debug builds a book already marked
		// downloaded shows a toast instead of starting another download.
		downloadButton.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				if (downloaded && IflyHelper.isDebug()) {
					HMToast.show(getContext(), "已经下载");
				} else {
					onDownloadClick();
				}
			}
		});

		vipExpiredLayout = (LinearLayout)findViewById(R.id.layout_vip_expired);
		vipTipsText = (TextView)findViewById(R.id.tv_vip_expired_tips);
		vipButton = (TextView)findViewById(R.id.btn_vip);
		vipButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openVip();
			}
		});
		closeVipTipsButton = (ImageView)findViewById(R.id.close_vip_tips);
		closeVipTipsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeVipTips();
			}
		});

		updateBubble = findViewById(R.id.update_bubble);
		anchorNameText = (TextView)findViewById(R.id.anchor_name);
		guideListenStub = (ViewStub)findViewById(R.id.guide_listen_viewstub);
		playAudioLayout = findViewById(R.id.layout_play_audio);
		playAudioLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the listen bar also dismisses the listen guide if it is showing, then
				// passes 2 to onThemeSelected.
				if (guideListenLayout != null && guideListenLayout.getVisibility() == View.VISIBLE) {
					hideListenGuide();
				}
				if (menuCallback != null) {
					menuCallback.onThemeSelected(2);
				}
			}
		});

		// Status-bar placeholder height follows the device: one model hides it, and on devices
		// reported as notched by the ScreenCompat helpers its height is set to the notch height
		// (for the second helper only when a size is returned); setupMenu later sets it GONE
		// regardless.
		if ("vivo X21A".equals(Build.MODEL)) {
			statusBar.setVisibility(GONE);
		} else if (ScreenCompat.hasNotchInScreenForHuawei(getContext())) {
			ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
			layoutParams.height = ScreenCompat.getNotchHeightForHuawei(getContext());
			statusBar.setLayoutParams(layoutParams);
		} else if (ScreenCompat.hasNotchOppo(getContext()) == Boolean3.TRUE) {
			ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
			IntPair notchSizeOppo = ScreenCompat.getNotchSizeOppo(getContext());
			if (notchSizeOppo != null) {
				layoutParams.height = notchSizeOppo.second;
				statusBar.setLayoutParams(layoutParams);
			}
		}
	}

	/**
	 * Replaces the settings panel only when resId differs from the one already inflated, then
	 * rebinds every settings field and listener, because the old views are discarded by
	 * removeAllViews.
	 */
	private void inflateSettings(int resId, int visibility) {
		if (currentLayoutRes != resId && secondaryMenuLayout != null) {
			currentLayoutRes = resId;
			secondaryMenuLayout.removeAllViews();
            inflater.inflate(resId, secondaryMenuLayout);
			brightLayout = secondaryMenuLayout.findViewById(R.id.layout_bright);
			fontLayout = secondaryMenuLayout.findViewById(R.id.layout_font);

			settingMenuLayout = (ViewGroup)secondaryMenuLayout.findViewById(R.id.setting_menu_layout);
            // The caller passes the visibility to keep, so a settings panel that was open before
            // rotation stays open in the new layout.
            settingMenuLayout.setVisibility(visibility);

			fontDecreaseButton = secondaryMenuLayout.findViewById(R.id.btn_font_decrease);
			fontDecreaseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					decreaseFont();
				}
			});

			fontIncreaseButton = secondaryMenuLayout.findViewById(R.id.btn_font_increase);
			fontIncreaseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					increaseFont();
				}
			});

			fontSizeText = (TextView)secondaryMenuLayout.findViewById(R.id.font_size);
			brightSeekBar = (SeekBar)secondaryMenuLayout.findViewById(R.id.bright_seekbar);
			brightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					onBrightnessChanged(seekBar, fromUser);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					onBrightnessTouchStop();
				}
			});

			systemBrightCheckBox = (CheckBox) secondaryMenuLayout.findViewById(R.id.checkbox_system_bright);
			// The checkbox listener fires only when the checked state actually changes, which
			// setupMenu relies on when it restores the saved brightness mode.
			systemBrightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					onSystemBrightnessToggled(systemBrightCheckBox);
				}
			});

            themeGridView = (GridView)secondaryMenuLayout.findViewById(R.id.theme_gridView);
            themeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    selectTheme(i);
                }
            });

            flipEmulateButton = (Button)secondaryMenuLayout.findViewById(R.id.btn_flip_emulate);
			flipEmulateButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectFlipEmulate();
				}
			});

            flipCoverButton = (Button)secondaryMenuLayout.findViewById(R.id.btn_flip_cover);
			flipCoverButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectFlipCover();
				}
			});

            flipNoneButton = (Button)secondaryMenuLayout.findViewById(R.id.btn_flip_none);
			flipNoneButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectFlipNone();
				}
			});

            flipScrollButton = (Button)secondaryMenuLayout.findViewById(R.id.btn_flip_scroll);
			flipScrollButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectFlipScroll();
				}
			});

			fontTagImage = (ImageView)secondaryMenuLayout.findViewById(R.id.font_tag);
			changeFontText = (TextView) secondaryMenuLayout.findViewById(R.id.btn_change_font);
			changeFontText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showFontSelector();
				}
			});

			rotateScreenLayout = secondaryMenuLayout.findViewById(R.id.rotate_screen_layout);
			rotateScreenLayout.setOnClickListener(new OnClickListener() {
			    @Override
			    public void onClick(View v) {
					toggleRotateScreen();
			    }
			});
			// Padding depends on currentLayoutRes, which was just updated, so it is recomputed
			// after every layout swap.
			applyNotchPadding(getContext());
		}
	}

	/**
	 * Adds notch-safe left padding in landscape: each view gets its own dp offset plus the notch
	 * size, e.g. progressLayout at 20 dp on a density-2 screen with an 80 px notch gets 40 + 80 =
	 * 120 px; only the left padding changes, and the other three sides are kept.
	 */
	private void applyNotchPadding(Context context) {
		if (context != null) {
			View paddingViews[] = new View[] { actionBar, progressLayout, mainMenuLayout};
			int paddingDpValues[] = new int[] { 0, 20, 0 };
			int padding = 0;
			// Notch padding stays 0 in the portrait settings layout, so those views keep just
			// their dp offsets.
			if (currentLayoutRes == R.layout.layout_read_settings_h) {
				if (ScreenCompat.hasNotchOppo(context) == Boolean3.TRUE) {
					IntPair intPair = ScreenCompat.getNotchSizeOppo(context);
					if (intPair != null) {
						padding = intPair.second;
					}
				} else if (ScreenCompat.hasNotchInScreenForHuawei(context)) {
					padding = ScreenCompat.getNotchHeightForHuawei(context);
				}
			}
			for (int i = 0, len = paddingViews.length; i < len; i++) {
				View view = paddingViews[i];
				if (view != null) {
					view.setPadding(CommonUtils.dp2px(context, paddingDpValues[i]) + padding,
							view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
				}
			}
			// The listen guide is inflated lazily from a ViewStub, so it may still be null here;
			// setListenGuideVisible re-calls this method once it exists in landscape.
			if (guideListenLayout != null) {
				ViewGroup.LayoutParams params = guideListenLayout.getLayoutParams();
				if (params instanceof MarginLayoutParams) {
					MarginLayoutParams marginLayoutParams = (MarginLayoutParams) params;
					marginLayoutParams.leftMargin = padding;
					guideListenLayout.setLayoutParams(marginLayoutParams);
				}
			}
		}
	}

	/**
	 * Loads the enter/exit animations reused by show and hide; the image animation is given a
	 * linear interpolator.
	 */
	private void initAnimations(Context context) {
		settingsEnterAnim = AnimationUtils.loadAnimation(context, R.anim.book_reading_settings_bottom_enter);
		settingsExitAnim = AnimationUtils.loadAnimation(context, R.anim.book_reading_settings_bottom_exit);
		toolbarEnterAnim = AnimationUtils.loadAnimation(context, R.anim.book_reading_toolbar_top_enter);
		toolbarExitAnim = AnimationUtils.loadAnimation(context, R.anim.book_reading_toolbar_top_exit);
		fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        imageAnim = AnimationUtils.loadAnimation(getContext(), R.anim.img_animation);
        LinearInterpolator lin = new LinearInterpolator();
        imageAnim.setInterpolator(lin);
	}

	/**
	 * Can run many times (after each settings layout swap); each run builds a fresh ThemeAdapter
	 * and replaces the root and more-button click listeners.
	 */
	void setupMenu() {
		if (isInEditMode()) {
			return;
		}

        // themeGridView is null until inflateSettings has run, so nothing here may execute before
        // the settings layout exists.
        if (themeGridView == null) {
        	return;
		}

        // The grid lists the configured read backgrounds and highlights the current one by name
        // when one is set.
        themeAdapter = new ThemeAdapter(getContext(), ReaderConfigStore.getInstance().getReadBackgrounds());
        if (ReadConfig.getReadBackground() != null) {
            themeAdapter.setSelectedTheme(ReadConfig.getReadBackground().getName());
        }
        themeGridView.setAdapter(themeAdapter);
        brightSeekBar.setMax(100);
        updateNightModeButton();

		// Tapping outside the panels steps the menu down: with settings open it hides and reports
		// onMenuHidden(false), with the main menu open it just hides, and otherwise it shows the
		// menu with animation.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if (settingMenuLayout.getVisibility() == VISIBLE) {
                    hide();

                    if (menuCallback != null) {
                        menuCallback.onMenuHidden(false);
                    }

                } else if (mainMenuLayout.getVisibility() == VISIBLE) {
                    hide();
                } else {
                    show(true);
                }
			}
		});
        updateFlipButtons();
        // In follow-system mode the seek bar is only synced to the system value; in fixed mode the
        // toggle handler is called directly, because setChecked(false) on an unchecked box does
        // not fire the listener and the saved brightness would otherwise never be applied.
        if (ReadConfig.isSystemBrightness()) {
            systemBrightCheckBox.setChecked(true);
            refreshBrightness();
        } else {
            systemBrightCheckBox.setChecked(false);
            onSystemBrightnessToggled(systemBrightCheckBox);
        }

        updateFontSizeText();
        setFontName(ReadConfig.getFontName());

		// Hidden here even after bindViews sized it for a notch.
		if (statusBar != null) {
			statusBar.setVisibility(GONE);
		}

		vipExpiredLayout.setVisibility(GONE);

		// Rebinding here also undoes setMoreClickDisabled whenever setupMenu re-runs, for example
		// after a rotation.
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.alnedex.hmread.MORE_MENU"));
			}
		});


		// Re-applies the current skin to the whole menu tree, including views just re-inflated.
		SkinManager.getInstance().applySkin(this, true);

	}

    /**
     * Runs the login check and then asks the host to start the download.
     */
    private void onDownloadClick() {
		LoginChecker.check();
		if (book instanceof Book && ((Book)book).isBlocked()) {
		}
		if (menuCallback != null) {
			menuCallback.onDownload();
		}
    }

    /**
     * Derives the displayed level from the stored pixel size by scanning fontSizeTable: 34 px
     * matches index 3 and shows 4, while a size not in the table, such as 33, falls back to level
     * 4.
     */
    public void updateFontSizeText() {
        int fontSizePx = ReadConfig.getFontSize();
        int currentFontLevel = 0;
        try {
            for (int i = 0; i < fontSizeTable.length; i++) {
                if (fontSizeTable[i][1] == fontSizePx) {
                    currentFontLevel = i + 1;
                    break;
                }
            }
        } catch (Exception e) {
        }

        // Level 0 means no table entry matched, so the default level 4 is shown.
        if (currentFontLevel == 0) {
            currentFontLevel = 4;
        }

        fontSizeText.setText(String.valueOf(currentFontLevel));
        if (currentFontLevel <= 0) {
            fontDecreaseButton.setEnabled(false);
        }

        // Buttons are only disabled here, never re-enabled; decreaseFont and increaseFont turn
        // them back on as the level moves away from an end.
        if (currentFontLevel >= 12) {
            fontIncreaseButton.setEnabled(false);
        }

        if (currentFontLevel == 1) {
            fontDecreaseButton.setEnabled(false);
        }

        if (currentFontLevel == 12) {
            fontIncreaseButton.setEnabled(false);
        }
    }

    public void setFontName(String fontName) {
        if (fontName == null || "".equals(fontName)) {
            changeFontText.setText(getContext().getString(R.string.font_system));
        } else {
        	changeFontText.setText(fontName);
        }
    }

    /**
     * Highlights exactly one flip button; if the player state is not among 0, 2, 1 and 5 as tested
     * by NumberUtils.isIn, the listening flip mode is shown instead of the normal one.
     */
    public void updateFlipButtons() {
        int flipMode = ReadConfig.getFlipMode();
        if (!NumberUtils.isIn(PlayerService.getPlayState(), 0, 2, 1, 5)) {
            flipMode = ReadConfig.getListeningFlipMode();
        }

        // Mode codes: 0 emulate, 1 none, 2 cover, 4 scroll; any other value leaves the current
        // selection unchanged.
        switch (flipMode) {
	        case 0:
	            flipEmulateButton.setSelected(true);
	            flipCoverButton.setSelected(false);
	            flipScrollButton.setSelected(false);
	            flipNoneButton.setSelected(false);
	            break;
	        case 1:
	            flipEmulateButton.setSelected(false);
	            flipCoverButton.setSelected(false);
	            flipScrollButton.setSelected(false);
	            flipNoneButton.setSelected(true);
	            break;
	        case 2:
	            flipEmulateButton.setSelected(false);
	            flipCoverButton.setSelected(true);
	            flipScrollButton.setSelected(false);
	            flipNoneButton.setSelected(false);
	            break;
	        case 4:
	            flipEmulateButton.setSelected(false);
	            flipCoverButton.setSelected(false);
	            flipScrollButton.setSelected(true);
	            flipNoneButton.setSelected(false);
	            break;
        }
    }

    /**
     * Keeps the day/night button and NightModeManager in step with the current background: a
     * background named "night" shows the switch-to-day icon and text and enables night mode, any
     * other or a missing background does the reverse.
     */
    private void updateNightModeButton() {
        if (ReadConfig.getReadBackground() != null && "night".equals(ReadConfig.getReadBackground().getName())) {
            SkinManager.with(dayNightText)
                    .addViewAttrs("drawableTop", R.drawable.btn_day_mode_normal)
                    .applySkin(false);
            dayNightText.setText(R.string.day_mode);
            NightModeManager.getInstance().enableNightMode();
        } else {
            SkinManager.with(dayNightText)
                    .addViewAttrs("drawableTop", R.drawable.btn_night_mode_normal)
                    .applySkin(false);
            dayNightText.setText(R.string.night_mode);
            NightModeManager.getInstance().enableDayMode();
        }
    }

    /**
     * Ignored while the user is dragging, so reading progress reported from the page does not
     * override the drag.
     */
    public void setChapterProgress(int progress) {
    	if (!seekBarTracking) {
    		chapterSeekBar.setProgress(progress);
    	}
    }

    /**
     * When disabled the seek bar is dimmed to half opacity and taps on the chapter panel show a
     * not-supported toast; enabling makes the panel non-clickable again.
     */
    public void setChapterSeekBarEnable(boolean enable) {
    	chapterSeekBar.setEnabled(enable);
    	if (enable) {
			chapterLayout.setClickable(false);
			ViewUtils.setAlpha(chapterSeekBar, 1.0f);
		} else {
			chapterLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					HMToast.show(getContext(),getContext().getString(R.string.feature_not_supported));
				}
			});
			ViewUtils.setAlpha(chapterSeekBar, 0.5f);
		}
    }

    public void setCatalogViewEnabled(boolean enable) {
		if (enable) {
			catalogText.setAlpha(1.0f);
		} else {
			catalogText.setAlpha(0.5f);
		}
	}

    public int getProgress() {
        return chapterSeekBar.getProgress();
    }

    public void setPrevNextEnabled(boolean enablePrev, boolean enableNext) {
        previousChapterButton.setEnabled(enablePrev);
        nextChapterButton.setEnabled(enableNext);
    }

    void onBackClick() {
    	if (menuCallback != null) {
    		menuCallback.onBack();
    	}
    }

    void onCatalogClick() {
    	if (menuCallback != null) {
    		menuCallback.onCatalogClick();
    	}
    }

    /**
     * Expects ReadConfig.getReadBackground() to be non-null; leaving night mode restores
     * ReadConfig.getDayTheme() with a light status bar, entering it applies "night" with a dark
     * one, and status-bar styling is done only when the context is an Activity.
     */
    void toggleDayNight() {
        if (ReadConfig.getReadBackground().getName().equals("night")) {
            String theme = ReadConfig.getDayTheme();
            applyNightTheme(theme);
            themeAdapter.setSelectedTheme(theme);
            Context c = getContext();
			if (c instanceof Activity) {
				Activity activity = (Activity)c;
				ImmersiveStatusBar.setStatusBarStyle(activity.getWindow(), null,
						Color.WHITE, true, true, true, false, false);
				ImmersiveTools.setStatusBarColor(activity, "#FFFFFF");
				ImmersiveTools.setNavigationBarColor(activity, "#171717");
			}
			BookReadStat.reportNightMode(true, 0);
        } else {
            applyNightTheme("night");
            themeAdapter.setSelectedTheme("night");
			Context c = getContext();
			if (c instanceof Activity) {
				Activity activity = (Activity)c;
				ImmersiveStatusBar.setStatusBarStyle(activity.getWindow(), null,
						Color.BLACK, false, false, true, false, false);
				ImmersiveTools.setStatusBarColor(activity, "#171717");
				ImmersiveTools.setNavigationBarColor(activity, "#171717");
			}
			BookReadStat.reportNightMode(true, 1);
        }
        themeAdapter.notifyDataSetChanged();
        updateNightModeButton();
        // The download icon has a night variant, so it is redrawn with the current downloaded
        // state after the theme changes.
        setDownloadBtnState(downloaded);
    }

    /**
     * Works from the level shown in fontSizeText: showing 4, the text becomes 3 and the host gets
     * fontSizeTable[2][1] = 32; showing 1, the level stays 1 and the host gets 28.
     */
    void decreaseFont() {
        int currentFontSize = Integer.parseInt(fontSizeText.getText().toString());
        if (currentFontSize == 0)
            currentFontSize = 1;
        if (currentFontSize == 1) {
            fontSizeText.setText("1");
        } else {
            currentFontSize--;
            fontSizeText.setText(String.valueOf(currentFontSize));
        }
        // The reported statistic uses the 1-based level before it is turned into a table index
        // below.
        if (currentFontSize == 0)
            currentFontSize = 1;
        BookReadStat.reportFontSize(currentFontSize, 0);
        if (menuCallback != null) {
            // Converts the 1-based level to a 0-based index into fontSizeTable.
            currentFontSize--;
            menuCallback.setFontSize(fontSizeTable[currentFontSize][1]);
        }

        // Outside the callback branch the value is still 1-based, so this comparison can see
        // either a level or an index depending on whether a callback is set.
        if (currentFontSize <= 0) {
            fontDecreaseButton.setEnabled(false);
        } else {
            fontIncreaseButton.setEnabled(true);
        }
    }

    /**
     * Shown level 13 is clamped to 12 before incrementing; from 11 the text becomes 12 and the
     * host gets fontSizeTable[11][1] = 64, from 12 it becomes 13 and gets 76.
     */
    void increaseFont() {
        int currentFontSize = Integer.parseInt(fontSizeText.getText().toString());
        if (currentFontSize == 13) {
            currentFontSize = 12;
        }
        currentFontSize++;
        fontSizeText.setText(String.valueOf(currentFontSize));
        BookReadStat.reportFontSize(currentFontSize, 1);
        if (menuCallback != null) {
            currentFontSize--;
            menuCallback.setFontSize(fontSizeTable[currentFontSize][1]);
        }
        // Other components are told about the increase by a local broadcast, even when no callback
        // is set.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.alnedex.hmread.FONT_INCREASE"));
        // With a callback the value is the table index here: reaching index 12 (level 13) disables
        // the increase button, while index 11 (level 12) re-enables the decrease button.
        if (currentFontSize >= 12) {
            fontIncreaseButton.setEnabled(false);
        } else {
            fontDecreaseButton.setEnabled(true);
        }
    }

    void previousChapter() {
    	if (menuCallback != null) {
    		menuCallback.onPreviousChapter();
    	}

        BookReadStat.reportPreChapterClick();
    }

    void nextChapter() {
    	if (menuCallback != null) {
    		menuCallback.onNextChapter();
    	}

        BookReadStat.reportNextChapterClick();
    }

    /**
     * Flip-mode selectors each persist the mode, refresh the highlight and broadcast
     * CHANGE_FLIP_MODE with the code; the statistics code differs from the mode code (none reports
     * 0, emulate 1, cover 3, scroll 4).
     */
    void selectFlipNone() {
        ReadConfig.setFlipMode(1);
        updateFlipButtons();
        Intent intent = new Intent("com.alnedex.hmread.CHANGE_FLIP_MODE");
        intent.putExtra("flip_mode", 1);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        BookReadStat.reportFlipMode(0);
    }

    void selectFlipEmulate() {
        ReadConfig.setFlipMode(0);
        updateFlipButtons();
        Intent intent = new Intent("com.alnedex.hmread.CHANGE_FLIP_MODE");
        intent.putExtra("flip_mode", 0);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        BookReadStat.reportFlipMode(1);
    }

    void selectFlipScroll() {
        // Scroll mode is refused with a toast unless the player state is among 0, 2, 1 and 5, the
        // same states in which updateFlipButtons shows the normal flip mode.
        if (!NumberUtils.isIn(PlayerService.getPlayState(), 0, 2, 1, 5)) {
            HMToast.show(getContext(), "暂不支持切换上下翻页方式");
            return;
        }

        ReadConfig.setFlipMode(4);
        updateFlipButtons();
        Intent intent = new Intent("com.alnedex.hmread.CHANGE_FLIP_MODE");
        intent.putExtra("flip_mode", 4);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        BookReadStat.reportFlipMode(4);
    }

    void selectFlipCover() {
        ReadConfig.setFlipMode(2);
        updateFlipButtons();
        Intent intent = new Intent("com.alnedex.hmread.CHANGE_FLIP_MODE");
        intent.putExtra("flip_mode", 2);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        BookReadStat.reportFlipMode(3);
    }

    /**
     * Every tap is reported, but the theme is applied and the grid redrawn only when the chosen
     * background differs from the current one by equals.
     */
    void selectTheme(int position) {
        ReadBackground readBackground = (ReadBackground)themeAdapter.getItem(position);
        BookReadStat.reportReadBackground(readBackground.getName());
        if (!ReadConfig.getReadBackground().equals(readBackground)) {
            themeAdapter.setSelectedTheme(readBackground.getName());
            themeAdapter.notifyDataSetChanged();

            applyNightTheme(readBackground.getName());
            updateNightModeButton();
        }
    }

    /**
     * Only user drags apply brightness: progress 50 of max 100 sends 0.5 to the host; programmatic
     * setProgress calls return early and so cannot loop back into setBrightness.
     */
    void onBrightnessChanged(SeekBar seekBar, boolean fromUser) {
    	if (!fromUser) {
    		return;
    	}

    	if (menuCallback != null) {
    		float progress = (float) seekBar.getProgress() / seekBar.getMax();
            BookReadStat.reportBrightness(progress);
            menuCallback.setBrightness(progress);
    	}
    }

    /**
     * At the end of a drag the host's current brightness is persisted and follow-system mode is
     * switched off, which fires the checkbox listener only if it was checked.
     */
    void onBrightnessTouchStop() {
    	if (menuCallback != null) {
    		ReadConfig.setBrightness(menuCallback.getBrightness());
	        systemBrightCheckBox.setChecked(false);
    	}
    }

    /**
     * The mode is persisted before the callback check, so it is saved even with no host attached.
     */
    void onSystemBrightnessToggled(CheckBox systemBright) {
        ReadConfig.setSystemBrightness(systemBright.isChecked());
    	if (menuCallback != null) {
    		if (systemBright.isChecked()) {
        		// 使用跟随系统
                    try {
                          if (android.provider.Settings.System.getInt(getContext().getContentResolver(),
                                  android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) ==
                                  android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
                                // 自动亮度时交给系统处理
                                menuCallback.setBrightness(-1);
                          } else {
                                // 手动亮度时同步系统亮度到进度条
                                int systemBrightness = android.provider.Settings.System.getInt(
                                        getContext().getContentResolver(),
                                        android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
                                // System brightness is on a 0–255 scale: 204 maps to 0.8 and
                                // seek-bar progress 80; a missing setting (-1) gives a slightly
                                // negative value that truncates to progress 0.
                                float brightness = systemBrightness * 1.0f / 255;
                                menuCallback.setBrightness(-1);
                                brightSeekBar.setProgress((int)(brightness * brightSeekBar.getMax()));
                          }
                    } catch (Settings.SettingNotFoundException e) {
                          ExceptionHandler.handle(e);
                    }
        	} else {
            	// Fixed mode applies the stored brightness fraction and mirrors it on the seek
            	// bar, e.g. 0.3 gives progress 30.
            	float progress = ReadConfig.getBrightness();
            	menuCallback.setBrightness(progress);
            	brightSeekBar.setProgress((int)(progress * brightSeekBar.getMax()));
            }
    		BookReadStat.reportSystemBrightness();
    	}
    }

    /**
     * Tracking starts only when the host allows seeking, so external progress updates keep flowing
     * when seeking is disabled.
     */
    void onChapterSeekStart(SeekBar seekBar) {
    	if (menuCallback != null && menuCallback.isChapterSeekEnabled()) {
    		seekBarTracking = true;
    	}
    }

    /**
     * While dragging, the host receives the percentage plus the preview views to fill; progress
     * 250 of max 1000 gives 25.0.
     */
    void onChapterProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	if (!fromUser) {
    		return;
    	}

    	if (menuCallback != null && menuCallback.isChapterSeekEnabled()) {
            float percent = progress * 100 / (seekBar.getMax() * 1.0f);
            menuCallback.onChapterDragging(percent, progressLayout, chapterNameText, chapterProgressText);
    	}
    }

    /**
     * Always clears tracking, hides the preview and reports the final percentage, without checking
     * isChapterSeekEnabled.
     */
    void onChapterSeekStop(SeekBar seekBar) {
    	seekBarTracking = false;
        progressLayout.setVisibility(View.GONE);
        float percent = seekBar.getProgress() * 100 / (seekBar.getMax() * 1.0f);
        if (menuCallback != null) {
        	menuCallback.onChapterSeek(percent);
        }
    }

    /**
     * With immediately false the menu appears without animation and onMenuVisibilityChanged(true)
     * is not called; with true the callback fires when the bottom menu's enter animation starts.
     */
    public void show(boolean immediately) {
        setVisibility(VISIBLE);
        mainMenuLayout.setVisibility(VISIBLE);
        actionBar.setVisibility(View.VISIBLE);
        if (immediately) {
            settingsEnterAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (menuCallback != null) {
						menuCallback.onMenuVisibilityChanged(true);
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			mainMenuLayout.startAnimation(settingsEnterAnim);
			if (guideListenLayout != null && guideListenLayout.getVisibility() == View.VISIBLE) {
				guideListenLayout.startAnimation(fadeInAnim);
			}
			actionBar.startAnimation(toolbarEnterAnim);
        }
        // Each show starts a new anchor load, which may toggle the update bubble.
        loadAnchor();
    }

    public void hide() {
    	hide(true);
    }

    /**
     * Returns early if the menu is not visible or its exit animation is still running, so repeated
     * taps cannot restart the hide; the settings and chapter sub-panels are always closed first.
     */
    public void hide(boolean immediately) {
    	if (getVisibility() != VISIBLE) {
    		return;
    	}

        if (settingsExitAnim != null && settingsExitAnim.hasStarted() && !settingsExitAnim.hasEnded()) {
        	return;
        }

        // Sub-panels are dropped immediately; only the main menu and action bar animate out.
        settingMenuLayout.setVisibility(GONE);
        chapterLayout.setVisibility(GONE);

        if (immediately) {
            actionBar.startAnimation(toolbarExitAnim);
            if (mainMenuLayout.getVisibility() == VISIBLE) {
                settingsExitAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
					    setVisibility(GONE);
						 if (menuCallback != null) {
							menuCallback.onMenuVisibilityChanged(false);
						 }
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
			    mainMenuLayout.startAnimation(settingsExitAnim);
			    if (guideListenLayout != null && guideListenLayout.getVisibility() == View.VISIBLE) {
			    	guideListenLayout.startAnimation(fadeOutAnim);
			    }
			} else {
                hideMenuFullScreen();
            }
        } else {
        	// The non-animated path leaves the view INVISIBLE rather than GONE, which
        	// isMenuShowing still reports as hidden.
        	setVisibility(View.INVISIBLE);
        	if (menuCallback != null) {
				menuCallback.onMenuVisibilityChanged(false);
			}
        }
    }

    /**
     * The chapter panel and the settings panel share space, so opening one closes the other;
     * nothing happens if the chapter panel is already open.
     */
    void showChapterLayout() {
    	if (chapterLayout.getVisibility() == GONE) {
	        chapterLayout.setVisibility(VISIBLE);
	        settingMenuLayout.setVisibility(GONE);
	    }
    }

    /**
     * Flip highlights are refreshed on opening because the play state may have changed while the
     * panel was closed.
     */
    void showSettings() {
        if (settingMenuLayout.getVisibility() == GONE) {
        	settingMenuLayout.setVisibility(VISIBLE);
            updateFlipButtons();
            chapterLayout.setVisibility(GONE);
        }
    }

    /**
     * Marks the new-font tag as seen, then opens the font dialog unless the device is offline and
     * no local font folder exists; the dialog is sized from the main menu height and shown through
     * the host.
     */
    void showFontSelector() {
        ReadConfig.setFontTagClicked(true);
        fontTagImage.setVisibility(GONE);
        final File fontFolder = new File(FontStorage.getFontDir());
        if (!IflyHelper.isConnectNetwork(getContext()) && !fontFolder.exists()) {
            HMToast.show(getContext(), getContext().getString(R.string.network_not_available));
        } else {
            FontDialog dialogFragment = FontDialog.newInstance(new FontDialog.FontChangeListener() {
                @Override
                public void onFontChanged(String fontPath, Font font) {
                    ReadConfig.setFont(fontPath, font);
                    if (fontChangeListener != null) {
                        fontChangeListener.onFontChanged(fontPath, font);
                    }
                    setFontName(font.getName());
                    BookReadStat.reportFont(font.getName(), font.getId());
                }
            }, mainMenuLayout.getHeight());
            // Dismissing the font dialog closes the menu at once, without animation.
            dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    hide(false);
                }
            });

            if (menuCallback != null) {
            	menuCallback.showDialog(dialogFragment, "");
            }
        }
    }

    /**
     * Used when the main menu is already hidden: animates the action bar out and switches the
     * activity to full screen, so the context must be an Activity.
     */
    private void hideMenuFullScreen() {
        actionBar.startAnimation(toolbarExitAnim);
        settingsExitAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
        CommonUtils.changeFullScreenState((Activity) getContext(), true);
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both mean hidden.
     */
    public boolean isMenuShowing() {
        return getVisibility() == View.VISIBLE;
    }

    private void applyNightTheme(String theme) {
		if (menuCallback != null) {
			menuCallback.applyTheme(theme);
		}
    }

	/**
	 * Does nothing without a player; when nothing is playing the listen bar is hidden with the
	 * listen icon, otherwise it is shown with the pause icon and an anchor image chosen by the
	 * speak state.
	 */
	public void setAnchorLayout(VirtualResult virtualResult) {
		PlayerService player = HMApp.getPlayer();
		if (player != null) {
			int speakState = player.getSpeakState();
			if (!player.isPlaying()) {
				setPlayImage(R.drawable.btn_listen_book);
				playAudioLayout.setVisibility(GONE);
			} else {
				setPlayImage(R.drawable.read_listen_pause_audio);
				playAudioLayout.setVisibility(VISIBLE);
				// Speak state 2 uses the virtual anchor's name, icon and verified tag when a
				// result is given, or a default image; any other state shows the fixed real-anchor
				// icon.
				if (speakState == 2) {
					if (virtualResult != null) {
						anchorNameText.setText(getContext().getString(R.string.read_listen_anchor_name, virtualResult.virtualAnchor.name));
						String icon = virtualResult.virtualAnchor.absoluteIconUrl();
						// Image-loading failures are swallowed so a bad icon URL cannot break the
						// menu.
						try {
							RequestOptions requestOptions = CoverTransforms.placeholderOptions(R.drawable.anchor_default_bg);
							Glide.with(listenImage).load(icon).apply(requestOptions).into(listenImage);
						} catch (Throwable throwable) {

						}
						verifiedTag.setVisibility(!virtualResult.virtualAnchor.isVerified() ? GONE : VISIBLE);
					} else {
						listenImage.setImageResource(R.drawable.anchor_default_bg);
					}
				} else {
					listenImage.setImageResource(R.drawable.ic_anchor_real_normal);
				}
			}
			loadAnchor();
		}
	}

	/**
	 * A book that cannot be played always gets the disabled icon, whatever was asked for; the
	 * final id is remembered in playImageRes.
	 */
	public void setPlayImage(int res) {
		if (book != null && !book.canPlay()) {
			res = R.drawable.read_listen_play_audio_disabled;
		}
		playAudioImage.setImageResource(res);
		playImageRes = res;
	}

	/**
	 * Last icon id set on the play button, or 0 if none yet; onConfigurationChanged re-applies it
	 * after setupMenu re-runs.
	 */
	private int playImageRes = 0;

	/**
	 * Builds a new presenter per call; only the new-update result is used, to show or hide the
	 * update bubble.
	 */
	private void loadAnchor() {
 		AnchorPresenter anchorPresenter = new AnchorPresenter();
    	anchorPresenter.attachView(new AnchorPresenter.AnchorView() {
    		@Override
			public void onAnchorsLoaded(List<VirtualAnchor> list) {

			}

			@Override
			public void onNewUpdate(boolean newUpdate) {
				updateBubble.setVisibility(newUpdate ? VISIBLE : GONE);
			}

			@Override
			public void onError(String error) {

			}
    	});
    	anchorPresenter.loadAnchors();
	}

	/**
	 * Only in fixed-brightness mode: re-applies the stored brightness to both the seek bar and the
	 * host.
	 */
	public void syncSystemBrightness() {
		//如果是恒亮
		if (!ReadConfig.isSystemBrightness()) {
			float brightness = ReadConfig.getBrightness();
			brightSeekBar.setProgress((int)(brightness * brightSeekBar.getMax()));
			if (menuCallback != null) {
				menuCallback.setBrightness(brightness);
			}
		}
	}

	/**
	 * Only in follow-system mode: moves the seek bar to the system brightness without calling the
	 * host; a missing setting gives progress 0.
	 */
	public void refreshBrightness() {
		//如果是跟随亮度
		if (ReadConfig.isSystemBrightness()) {
			int systemBrightness = android.provider.Settings.System.getInt(
					getContext().getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
			float brightness = systemBrightness * 1.0f / 255;
			brightSeekBar.setProgress((int)(brightness * brightSeekBar.getMax()));
		}
	}

	/**
	 * Replaces the more-button broadcast with a toast; a later setupMenu run restores the
	 * broadcast.
	 */
	public void setMoreClickDisabled() {
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HMToast.show(getContext(), getContext().getString(R.string.off_shelf_not_support_more));
			}
		});
	}

	/**
	 * true marks the book as downloaded: the icon switches to its downloaded variant (night
	 * version under the night background) and taps are blocked; false restores the normal
	 * clickable icon.
	 */
	public void setDownloadBtnState(boolean disable) {
		this.downloaded = disable;
		if (disable) {
			if (ReadConfig.getReadBackground() != null && "night".equals(ReadConfig.getReadBackground().getName())) {
                downloadButton.setImageResource(R.drawable.btn_download_text_download_night);
            } else {
                downloadButton.setImageResource(R.drawable.btn_download_text_download);
            }
            downloadButton.setClickable(false);
        } else {
            downloadButton.setImageResource(R.drawable.btn_download_text_normal);
            downloadButton.setClickable(true);
        }
	}

	public void hideDownloadButton() {
		downloadButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Both methods do nothing until bindViews has set playAudioLayout; each pairs the bar's
	 * visibility with the matching play or pause icon.
	 */
	public void showPlayAudio() {
		if (playAudioLayout != null) {
			playAudioLayout.setVisibility(VISIBLE);
			setPlayImage(R.drawable.read_listen_pause_audio);
		}
	}

	public void hidePlayAudio() {
		if (playAudioLayout != null) {
			playAudioLayout.setVisibility(GONE);
			setPlayImage(R.drawable.read_listen_play_audio);
		}
	}

	public void setVipTips(IBook noPayBook) {
	}

	public void hideVipTips() {
		vipExpiredLayout.setVisibility(View.GONE);
	}

	/**
	 * The context must be an HMBaseActivity; a result code of 3 hides the VIP banner.
	 */
	public void openVip() {
		AppModule.getUserModule().openVIP((HMBaseActivity) getContext(), new VipOpenCallback() {
			@Override
			public void onResult(int resultCode) {
				if (resultCode == 3) {
					vipExpiredLayout.setVisibility(View.GONE);
				}
			}
		}, "6", null);
	}

	public void closeVipTips() {
		if (menuCallback != null) {
			menuCallback.onCloseVip();
		}
	}

	/**
	 * book must be non-null; its type picks the toolbar arrangement: 5 gets the web layout with
	 * seeking disabled and an asynchronous shelf check, 2 and 4 get the normal layout without
	 * download, and 1 and 3 get the normal layout with dimming for unpublished books.
	 */
	public void setBook(IBook book) {
		this.book = book;
		int bookType = book.getType();
		switch (bookType) {
			case 5:
				applyWebBookLayout();
				setChapterSeekBarEnable(false);
				// Type 5 is cast to WebBook; the add-to-shelf entry is shown only when the book is
				// not already on the shelf, and lookup errors leave it as applyWebBookLayout set
				// it.
				ShelfRepository.getInstance().isInShelf((WebBook) book).subscribe(new Consumer<Boolean>() {
					@Override
					public void accept(Boolean aBoolean) throws Exception {
						addToShelfText.setVisibility(aBoolean ? GONE : VISIBLE);
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {

					}
				});
				break;
			case 2:
			case 4:
				applyNormalBookLayout();
				downloadButton.setVisibility(GONE);
				moreButton.setVisibility(VISIBLE);
				setChapterSeekBarEnable(true);
				break;
			case 1:
			case 3:
				applyNormalBookLayout();
				setChapterSeekBarEnable(true);
				// Half opacity dims but does not disable the download and more buttons.
				if (book instanceof Book) {
                    if (!((Book)book).isPublished()) {
                        // 图书未上架时下载和更多按钮置灰

                        ViewUtils.setAlpha(downloadButton, 0.5f);
                        ViewUtils.setAlpha(moreButton, 0.5f);
                    } else {

                        ViewUtils.setAlpha(downloadButton, 1.0f);
                        ViewUtils.setAlpha(moreButton, 1.0f);
                    }
                }
			 default:
			 	break;
		}
		// Types 3 and 4 cannot rotate, which also forces the portrait settings layout through
		// setRotateScreenEnabled.
		if (bookType == 4 || bookType == 3) {
		    setRotateScreenEnabled(false);
		} else {
            setRotateScreenEnabled(true);
        }

		boolean listenPlaying = false;
		PlayerService playerService = HMApp.getPlayer();
		if (playerService != null) {
			listenPlaying = playerService.isPlaying();
		}

		// The listen guide shows at most once: only for playable books while nothing is playing
		// and while the stored flag is still true (default true), and the flag is cleared as soon
		// as it is shown.
		boolean needShowGuide = this.book.canPlay() && !listenPlaying && BookConfig.getInstance().getBoolean("show.listen.guide.in.read.page", true);
		if (needShowGuide) {
			setListenGuideVisible(true);
			BookConfig.getInstance().putBooleanAsync("show.listen.guide.in.read.page", false);
		} else {
			setListenGuideVisible(false);
		}
	}

	/**
	 * Showing inflates the stub only the first time; later calls with true find the layout already
	 * set and leave its visibility as it is.
	 */
	private void setListenGuideVisible(boolean visible) {
		if (visible) {
			if (guideListenLayout == null) {
				View view = guideListenStub.inflate();
				guideListenLayout = (ViewGroup)view.findViewById(R.id.guide_listen);
				closeGuideListenButton = view.findViewById(R.id.btn_close_guide_listen);
				closeGuideListenButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hideListenGuide();
					}
				});
				// The guide is inflated after the initial padding pass, so in landscape its notch
				// margin is applied now.
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					applyNotchPadding(getContext());
				}
			}
		} else {
			if (guideListenLayout != null) {
				guideListenLayout.setVisibility(GONE);
			}
		}
	}

	/**
	 * Only web chapters carry a URL; other items, including null, leave the URL text unchanged.
	 */
	public void setChapterInfo(ICatalogItem catalogItem) {
		if (catalogItem != null && catalogItem instanceof WebChapterInfo) {
			urlText.setText(((WebChapterInfo)catalogItem).getUrl());
		}
	}

	/**
	 * The two layout methods are mirror images: the normal one shows back, download and more and
	 * hides the web controls, the web one does the reverse but keeps more visible.
	 */
	private void applyNormalBookLayout() {
		backButton.setVisibility(VISIBLE);
		downloadButton.setVisibility(VISIBLE);
		moreButton.setVisibility(VISIBLE);

		readerModeBackButton.setVisibility(GONE);
		closeButton.setVisibility(GONE);
		urlText.setVisibility(GONE);
		addToShelfText.setVisibility(GONE);
		webModeText.setVisibility(GONE);
	}

	private void applyWebBookLayout() {
		backButton.setVisibility(GONE);
		downloadButton.setVisibility(GONE);
		moreButton.setVisibility(VISIBLE);

		readerModeBackButton.setVisibility(VISIBLE);
		closeButton.setVisibility(VISIBLE);
		urlText.setVisibility(VISIBLE);
		addToShelfText.setVisibility(VISIBLE);
		webModeText.setVisibility(VISIBLE);
	}

	public void setBookmark(boolean bookmark) {
	}

	/**
	 * Clearing the flag here stops setBook from showing the guide again.
	 */
	public void hideListenGuide() {
		BookConfig.getInstance().putBooleanAsync("show.listen.guide.in.read.page", false);
		setListenGuideVisible(false);
	}

	/**
	 * Acts only on a rotation this view requested and that actually changed orientation: it
	 * persists the new value, tells the host 2 for landscape or 1 for portrait, swaps the settings
	 * layout keeping its visibility, and rebinds.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation && orientationChanging) {
			orientationChanging = false;
			orientation = newConfig.orientation;
			BookConfig.getInstance().setOrientation(orientation);
			if (menuCallback != null) {
				int configOrientation = orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
				menuCallback.setOrientation(configOrientation);
			}
			int visibility = settingMenuLayout.getVisibility();
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
	            inflateSettings(R.layout.layout_read_settings_h, visibility);
			} else {
	            inflateSettings(R.layout.layout_read_settings, visibility);
			}
			setupMenu();
			// setupMenu has just re-run, so the last play icon recorded by setPlayImage is set
			// again.
			if (playAudioImage != null && playImageRes != 0) {
				playAudioImage.setImageResource(playImageRes);
			}
		}

	}

	/**
	 * Requests the opposite orientation and sets orientationChanging so onConfigurationChanged
	 * will rebuild; the orientation field itself changes only when that callback arrives, and the
	 * reported screen value is "2" when leaving landscape and "1" when leaving portrait.
	 */
	private void toggleRotateScreen() {
		if (!rotateScreenEnabled) {
			HMToast.show(getContext(), "当前书籍不支持横屏阅读");
			return;
		}

		Context context = getContext();
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
			orientationChanging = true;
			String screen = "1";
			if (landscape) {
				screen = "2";
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			BookReadStat.reportOrientation(screen);
		}
	}

	/**
	 * Disabling forces the portrait settings layout; enabling goes back to the orientation stored
	 * in BookConfig.
	 */
	public void setRotateScreenEnabled(boolean rotateScreenEnabled) {
		this.rotateScreenEnabled = rotateScreenEnabled;
		if (!this.rotateScreenEnabled) {
			setMenuViewOrientation(Configuration.ORIENTATION_PORTRAIT);
		} else {
			setMenuViewOrientation(BookConfig.getInstance().getOrientation());
		}
	}

	/**
	 * Keeps the settings panel's current visibility (GONE if it has never been inflated), records
	 * the orientation and swaps the layout; setupMenu runs even when the layout did not change,
	 * rebuilding the adapter and listeners.
	 */
	public void setMenuViewOrientation(int orientation) {
		int visibility = View.GONE;
		if (settingMenuLayout != null) {
			visibility = settingMenuLayout.getVisibility();
		}
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.orientation = Configuration.ORIENTATION_LANDSCAPE;
			inflateSettings(R.layout.layout_read_settings_h, visibility);
		} else {
			this.orientation = Configuration.ORIENTATION_PORTRAIT;
			inflateSettings(R.layout.layout_read_settings, visibility);
		}
		setupMenu();
	}
}
