/*
 * Shows one property listing: its photos, a banner, an attribute grid, an optional ad block and
 * the actions that fit whether the current user owns the object and whether it is archived. The
 * host calls init first, and then onCreateView builds the screen through inflateView. inflateView
 * wires the static listeners, asks ContentService for full data if it is missing, registers the
 * broadcast receiver and posts setAppearance. setAppearance fills every data-dependent view and is
 * run again by the receiver whenever the object's data or the user's login state changes, so each
 * of its steps must be safe to repeat. The receiver is removed in onDestroy and again before a
 * configuration change inflates the layout anew.
 */
package com.welrovex.terminal.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.activity.AdActivity;
import com.welrovex.terminal.activity.ClaimActivity;
import com.welrovex.terminal.activity.EditActivity;
import com.welrovex.terminal.activity.EditPhotosActivity;
import com.welrovex.terminal.activity.EditionsActivity;
import com.welrovex.terminal.activity.MapViewActivity;
import com.welrovex.terminal.activity.PhotoGalleryActivity;
import com.welrovex.terminal.activity.RealtyViewActivity;
import com.welrovex.terminal.app.EMLSApp;
import com.welrovex.terminal.constant.BroadcastConstants;
import com.welrovex.terminal.holder.Id;
import com.welrovex.terminal.holder.RealtyObject;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.util.ContentService;
import com.welrovex.terminal.util.EMLSRequest;
import com.welrovex.terminal.util.EMLSSignedRequest;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.ElGreco;
import com.welrovex.terminal.util.Registry;
import com.welrovex.terminal.util.Storage;
import com.welrovex.terminal.util.Utils;
import com.welrovex.terminal.view.RealtyListAdapter;
import com.welrovex.terminal.view.YesNoDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

/**
 * The fragment keeps no saved state of its own: everything it shows comes from the fields set by
 * init and from Storage, so init must run before the view is created.
 */
public class RealtyViewFragment extends Fragment {
  /**
   * The array index is the editor type code that getTypeCode returns, so the order of entries must
   * not change. Index 0 is skipped by the lookup loop and never matches.
   */
  private final static String[] typeCodes = {
      /*0*/ "0", /*1*/ "flats", /*2*/ "rooms", /*3*/ "country", /*4*/ "new", /*5*/ "commercial", /*6*/ "6", /*7*/ "foreign"
  };
  /**
   * The object being shown. setAppearance, the click handlers and the receiver all read it after
   * the view is built.
   */
  private RealtyObject object;
  private DisplayMetrics metrics;
  private OnClickListener navigationClick;
  /**
   * Number of attribute columns. It is read from resources on each setAppearance run, so it
   * follows the current configuration.
   */
  private int cols;
  private ScrollView base_SV;
  private RelativeLayout pictures_RL;
  private RadioGroup radio_RG;
  private ImageView banner_IV;
  private ImageButton map_B;
  private ImageButton share_B;
  private ImageButton fullScreen_B;
  private ImageButton editObject_B;
  private ImageButton editPhotos_B;
  private ImageButton remove_B;
  private Button takeBackFromArchive_B;
  private Button advertise_B;
  private CheckBox favorite_CB;
  private LinearLayout attributes_LL;
  private LinearLayout layouts_LL;
  private View call_V;
  private ViewPager pager;
  private TextView photosCount_TV;
  private View noPhoto_TV;
  private Button claim_B;
  private View actionButtons_V;
  private TextView description_TV;
  private RealtyViewActivity parent;
  /**
   * Cached ownership flag. setAppearance sets it, the receiver compares it on DEAUTHORIZED, and it
   * decides whether the claim and call buttons show after every redraw.
   */
  private boolean isOwnObject;
  /**
   * Counts of neighbouring objects to the left and right. Only zero versus non-zero matters here:
   * zero hides the matching arrow.
   */
  private int left;
  private int right;
  private View buttonsContainer_V;
  private Button reload_B;
  /**
   * Stable root that onConfigurationChanged empties and refills, so the fragment's returned view
   * never changes while its content is re-inflated.
   */
  private FrameLayout base_V;
  private ViewGroup ad_VG;

  /**
   * Must be called before onCreateView. If object or metrics is still null, inflateView returns an
   * empty placeholder and no receiver is registered.
   */
  public void init(RealtyObject object, DisplayMetrics metrics, OnClickListener navigationClick, int left, int right) {
    this.object = object;
    this.metrics = metrics;
    this.navigationClick = navigationClick;
    this.left = left;
    this.right = right;
  }

  /**
   * parent is cast to RealtyViewActivity, so the fragment only works inside that activity; its
   * head, goTo and showToast members are used throughout.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    parent = (RealtyViewActivity) getActivity();
    base_V = new FrameLayout(parent);
    base_V.addView(inflateView(inflater));
    return base_V;
  }

  /**
   * Looks up every view once into fields, wires the listeners that do not depend on full data, and
   * starts the full-data load when needed. The data-dependent drawing is deferred to
   * setAppearance.
   */
  private View inflateView(LayoutInflater inflater) {
    Easy.logD("Фрагмент надувается");
    final View base_V;
    // Early exit before any field is assigned or the receiver is registered. A later onDestroy
    // then finds nothing registered and only logs the IllegalArgumentException.
    if (object == null || metrics == null) {
      Easy.logE("Object is null");
      return new View(parent);
    }
    base_V = inflater.inflate(R.layout.fragment_realty_view, null);
    pictures_RL = (RelativeLayout) base_V.findViewById(R.id.rl_realty_view_pager);
    base_SV = (ScrollView) base_V.findViewById(R.id.sv_realty_view_base);
    banner_IV = (ImageView) base_V.findViewById(R.id.iv_realty_view_banner);
    map_B = (ImageButton) base_V.findViewById(R.id.b_realty_view_map);
    share_B = (ImageButton) base_V.findViewById(R.id.ib_realty_view_share);
    fullScreen_B = (ImageButton) base_V.findViewById(R.id.b_realty_view_full_screen);
    editObject_B = (ImageButton) base_V.findViewById(R.id.ib_realty_view_edit);
    editPhotos_B = (ImageButton) base_V.findViewById(R.id.ib_realty_view_photos_edit);
    remove_B = (ImageButton) base_V.findViewById(R.id.ib_realty_view_remove);
    takeBackFromArchive_B = (Button) base_V.findViewById(R.id.b_realty_view_take_back_archive);
    advertise_B = (Button) base_V.findViewById(R.id.b_realty_view_adver);
    attributes_LL = (LinearLayout) base_V.findViewById(R.id.ll_realti_view_attributes);
    layouts_LL = (LinearLayout) attributes_LL.findViewById(R.id.ll_realty_view_layouts);
    description_TV = (TextView) attributes_LL.findViewById(R.id.tv_realty_view_description);
    favorite_CB = (CheckBox) base_V.findViewById(R.id.cb_realty_view_favorite);
    pager = (ViewPager) base_V.findViewById(R.id.vp_realty_view);
    photosCount_TV = (TextView) base_V.findViewById(R.id.tv_realty_view_photos_count);
    buttonsContainer_V = base_V.findViewById(R.id.fl_realty_view_navigation);
    actionButtons_V = base_V.findViewById(R.id.ll_realti_view_action_buttons);
    call_V = base_V.findViewById(R.id.b_realty_view_call);
    reload_B = (Button) base_V.findViewById(R.id.b_realty_view_reload);
    noPhoto_TV = base_V.findViewById(R.id.tv_realty_view_no_photo);
    claim_B = (Button) base_V.findViewById(R.id.b_realty_view_claim);
    ad_VG = (ViewGroup) base_V.findViewById(R.id.ll_realty_view_ad);
    ImageButton previous_IB = (ImageButton) base_V.findViewById(R.id.ib_realti_view_preview);
    ImageButton next_IB = (ImageButton) base_V.findViewById(R.id.ib_realti_view_next);

    base_SV.setBackgroundColor(parent.getResources().getColor(R.color.bg_window));

    next_IB.setOnClickListener(navigationClick);
    previous_IB.setOnClickListener(navigationClick);

    // Both arrows share navigationClick, so the tag tells that listener the step: +1 for next, -1
    // for previous.
    next_IB.setTag(1);
    previous_IB.setTag(-1);

    // Hides an arrow when there is no neighbour on that side.
    if (left == 0) previous_IB.setVisibility(GONE);
    if (right == 0) next_IB.setVisibility(GONE);

    reload_B.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        // The reload button is shown by the receiver only after a failed load. Hiding it here
        // before retrying keeps a second tap from starting another load while this one runs.
        reload_B.setVisibility(GONE);
        loadFullInfo();
      }
    });

    // The loading indicator is stopped either in setAppearance or when the receiver sees the
    // object's update or its load error.
    parent.head.startLoading();
    // Debug aid that is enabled through Registry. Returning false leaves the long press
    // unconsumed.
    if (Registry.optB("show_id")) {
      attributes_LL.setOnLongClickListener(new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
          parent.showMessage("Id: " + object.id.toString());
          return false;
        }
      });
    }

    // Below INIT_FULL, full data has not been applied. Full data is parsed from the
    // cached source when it exists; otherwise it is requested from the service, and the receiver
    // redraws the screen when the data arrives.
    if (object.getInitState() < RealtyObject.INIT_FULL) {
      if (object.sourceFull != null) {
        Easy.logD("Объект не инициализирован");
        object.initialiseFull(object.sourceFull);
      } else {
        Easy.logD("Полной информации нет, загружаю");
        loadFullInfo();
      }
    } else Easy.logD("Полная информация есть");
    // Posted to a view rather than run directly, so setAppearance runs later on the UI thread,
    // after the new layout has had a chance to be measured. It reads pictures_RL's width to size
    // the pager.
    attributes_LL.postDelayed(setAppearance, 200);

    //region initialise banner
    claim_B.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("id", object.id);
        parent.goTo(ClaimActivity.class, bundle);
      }
    });
    banner_IV.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The banner click is only reachable when setAppearance loaded a banner, since the image
        // view stays empty otherwise.
        Easy.assertNotNull(object.banner);
        Easy.metricaEvent("banner-tap");
        // A hit is reported to the banner's own url with the host cleared. The empty callback
        // discards the result, so a failed report does not block navigation.
        EMLSRequest bannerStat = new EMLSRequest(object.banner.optString("url"));
        bannerStat.setHost("");
        bannerStat.execute(RequestExecutor.Callback.empty());
        // A non-empty headline opens the in-app ad screen, which receives the whole banner JSON as
        // a string. Otherwise the url is handed to any app that can view it.
        if (object.banner.has("headline") && !"".equals(object.banner.optString("headline"))) {
          Bundle bundle = new Bundle(1);
          bundle.putString("info", String.valueOf(object.banner));
          parent.goTo(AdActivity.class, bundle);
        } else try {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(object.banner.getString("url")));
          startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
          parent.showToast("Не найдено приложение для просмотра ссылки");
        } catch (JSONException e) {
          parent.showToast("Произошла ошибка");
        }
      }
    });
    //endregion
    parent.registerReceiver(receiver, new IntentFilter(EMLSApp.BROADCAST_CHANNEL), "com.welrovex.terminal.permission.EMLS_BROADCAST", null);
    return base_V;
  }

  /**
   * Asks ContentService to load full data for this id. The answer comes back as an OBJECTS_UPDATED
   * broadcast, with either an ids array that includes this id or an error_id, and the receiver
   * handles it.
   */
  private void loadFullInfo() {
    Intent service = new Intent(parent, ContentService.class);
    service.putExtra("action", ContentService.ACTION_LOAD_FULL_INFO);
    service.putExtra("id", object.id);
    parent.startService(service);
    parent.head.startLoading();
  }

  /**
   * Draws everything that depends on full data or on ownership. It runs once after inflation and
   * again from the receiver, so every branch either sets a view's visibility both ways or clears
   * containers before adding to them.
   */
  private Runnable setAppearance = new Runnable() {
    public void run() {
      parent.head.finishLoading();
      cols = parent.getResources().getInteger(R.integer.attributes_cols);
      if (base_SV.getVisibility() == View.INVISIBLE) {
        base_SV.setVisibility(View.VISIBLE);
        base_SV.startAnimation(AnimationUtils.loadAnimation(parent, R.anim.attributes_appear));
      }
      // Gives the pager a 4:3 box that matches the container width. For example, a width of 960 px
      // gives a height of 960 / 1.3333 = 720 px.
      int currentWidth = pictures_RL.getWidth();
      pager.setLayoutParams(new RelativeLayout.LayoutParams(currentWidth, (int) (currentWidth / 1.3333f)));
      try {
        //region initialise favorites
        favorite_CB.setChecked(Storage.favorites().contains(object.id));
        favorite_CB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Intent intent = new Intent(parent, ContentService.class);
            intent.putExtra("action", isChecked ? ContentService.ACTION_ADD_FAVORITE : ContentService.ACTION_REMOVE_FAVORITE);
            intent.putExtra("id", object.id);
            parent.startService(intent);
          }
        });
        //endregion
        //region initialise share
        if (object.externalUrl != null) {
          share_B.setVisibility(View.VISIBLE);
          share_B.setOnClickListener(share);
        } else share_B.setVisibility(GONE);
        //endregion
        //region initialise banner
        if (object.banner != null) ElGreco.withContainer().setCallback(new ElGreco.Callback() {
          public void onImageSets(Bitmap bitmap, final ImageView imageView, String url) {
            parent.runOnUiThread(new Runnable() {
              public void run() {
                try {
                  // Scales the banner height by the image's aspect ratio against banner_IV's right
                  // edge coordinate. For example, an image 600 wide and 300 high with a right edge
                  // of 720 gives 300 / 600 * 720 = 360 px. The ElGreco callback may arrive off the
                  // UI thread, so the resize is posted with runOnUiThread.
                  int newHeight = (int) (object.banner.getDouble("image_height") / object.banner.getDouble("image_width") * banner_IV.getRight());
                  ViewGroup.LayoutParams params = banner_IV.getLayoutParams();
                  params.height = newHeight;
                  banner_IV.setLayoutParams(params);
                  int padding = (int) parent.getResources().getDimension(R.dimen.p_banner);
                  banner_IV.setPadding(padding, padding, padding, 0);
                } catch (JSONException e) {
                  Easy.logE(e);
                }
              }
            });
          }
        }).obtain(object.banner.optString("image"), banner_IV); else Easy.logD("Нет баннера");
        //endregion
        initPageSwitcher();

        base_SV.setBackgroundColor(parent.getResources().getColor(R.color.bg_window));

        buttonsContainer_V.setVisibility(VISIBLE);
        final String operation;
        final String typeCode;

        // The editor needs an operation code and a type code. Rent objects use operation "3" and
        // map their category: category-id 1 gives type "2", 2 gives "1", any other id gives "3",
        // and a missing category or missing full data gives "-1". Every other base uses operation
        // "1" and is looked up in typeCodes; for example, base "country" gives "3".
        if ("rent".equals(object.id.getBase())) {
          operation = "3";
          int categoryId = object.sourceFull == null ? -1 : object.sourceFull.optInt("category-id", -1);
          switch (categoryId) {
            case -1:
              typeCode = "-1";
              break;
            case 1:
              typeCode = "2";
              break;
            case 2:
              typeCode = "1";
              break;
            default:
              typeCode = "3";
              break;
          }
        } else {
          operation = "1";
          typeCode = getTypeCode(object.id.getBase());
        }
        //region initialise edit buttons
        if (Storage.user().isOwnObject(object)) {
          isOwnObject = true;

          if (!Storage.user().isArchiveObject(object)) {
            //region Advertise button
            ((View) advertise_B.getParent()).setVisibility(VISIBLE); // a foreign run before hid the row
            advertise_B.setVisibility(View.VISIBLE);
            advertise_B.setOnClickListener(new OnClickListener() {
              public void onClick(View v) {
                Bundle options = new Bundle(3);
                options.putString("ID", object.id.getId());
                options.putString("type", typeCode);
                options.putString("operation", operation);
                parent.goTo(EditionsActivity.class, options);
              }
            });
            //endregion
            //region Edit button
            editObject_B.setVisibility(View.VISIBLE);
            editObject_B.setOnClickListener(new OnClickListener() {
              public void onClick(View v) {
                Bundle bundle = new Bundle(2);
                bundle.putString("id", object.id.getId());
                bundle.putString("type", object.id.getBase());
                parent.goTo(EditActivity.class, bundle);
              }
            });
            editPhotos_B.setVisibility(View.VISIBLE);
            //endregion
            //region Edit photos button
            if (object.getInitState() >= RealtyObject.INIT_FULL) {
              editPhotos_B.setEnabled(true);
              editPhotos_B.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                  Bundle bundle = new Bundle(1);
                  bundle.putString("object", String.valueOf(object.sourceFull));
                  parent.goTo(EditPhotosActivity.class, bundle);
                }
              });
            } else editPhotos_B.setEnabled(false);
            //endregion
            //region Remove button
            remove_B.setVisibility(View.VISIBLE);
            remove_B.setOnClickListener(remove);
            //endregion
          } else {
            ((View) advertise_B.getParent()).setVisibility(GONE);
            // Archived objects hide the whole action row, so the only action left is restoring.
            actionButtons_V.setVisibility(GONE);
            //region Take back from archive button
            takeBackFromArchive_B.setVisibility(VISIBLE);
            takeBackFromArchive_B.setOnClickListener(new OnClickListener() {
              public void onClick(View v) {
                // Asks the server to unarchive. The response field "success" drives three cases: 1
                // means restored, 2 means the server wants a confirmation with a question to show,
                // and any other value is treated as an error with an optional message.
                final EMLSRequest request = new EMLSSignedRequest("v1.1/unarchive/");
                request.addParams("id_str", object.id.getBase());
                request.addParams("id_int", object.id.getId());
                request.execute(new RequestExecutor.Callback() {
                  public void handle(boolean ok) {
                    if (!ok) parent.showToast("Не удалось восстановить объект");
                    else {
                      JSONObject response = getSelfRequest().getJson();
                      int state = response.optInt("success", 0);
                      if (state == 1) {
                        parent.showToast("Объект восстановлен");
                        // After a restore, the local archive list is updated and ContentService
                        // reloads this category twice with the same Intent: first the active list,
                        // then, with archive set to true and archive=1 added to the url, the
                        // archive list. The screen is then closed.
                        Storage.user().removeArchiveObject(object);
                        //region Launch updating main service
                        Intent service = new Intent(parent, ContentService.class);
                        RequestExecutor.URLBuilder url = EMLSRequest.buildUrl("v1.1/" + object.id.getBase() + "/")
                            .addParams("agent", Storage.user().id);
                        service.putExtra("url", url.toString());
                        service.putExtra("category", object.id.getBase());
                        service.putExtra("part", "signed");
                        service.putExtra("preloading", false);
                        service.putExtra("archive", false);
                        service.putExtra("count_edited", true);
                        service.putExtra("action", ContentService.ACTION_LOAD_OBJECTS);
                        parent.startService(service);
                        service.putExtra("archive", true);
                        url.addParams("archive", 1);
                        service.putExtra("url", url.toString());
                        parent.startService(service);
                        //endregion
                        parent.onBackPressed();
                      } else if (state == 2) {
                        final YesNoDialog dialog = new YesNoDialog(parent);
                        dialog.setMessage(response.optString("question", ""));

                        dialog.setYesClick(new OnClickListener() {
                          public void onClick(View view) {
                            // The confirmation repeats the original url and parameters with
                            // confirm=1 and reuses this same callback through self(). Its response
                            // therefore goes through the same success, question and error
                            // handling.
                            EMLSRequest confirm = new EMLSSignedRequest(request.getUrl() + request.getParams());
                            confirm.addParams("confirm", 1);
                            confirm.execute(self());
                            dialog.dismiss();
                          }
                        });

                        dialog.show();
                      } else {
                        String errorMessage = response.optString("error-message", "");
                        if (!errorMessage.equals("")) parent.showMessage(errorMessage);
                        else {
                          Easy.fail("Неверная последовательность проверки");
                          parent.showToast("Не удалось восстановить объект");
                        }
                      }
                    }
                  }
                });
              }
            });
            //endregion
          }
        } else {
          // Also reached when the receiver redraws after logout, so views that only an owner sees
          // are hidden here again.
          isOwnObject = false;
          ((View) advertise_B.getParent()).setVisibility(GONE);
          // an archived own object shown before leaves its restore button and hides the action row
          takeBackFromArchive_B.setVisibility(GONE);
          actionButtons_V.setVisibility(VISIBLE);
        }
        //endregion
        //region Initialise map button
        if (object.isLocationAvailable()) {
          map_B.setVisibility(VISIBLE);
          map_B.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
              Bundle bundle = new Bundle(2);
              bundle.putDouble("lat", object.latitude);
              bundle.putDouble("lon", object.longitude);
              parent.goTo(MapViewActivity.class, bundle);
            }
          });
        } else map_B.setVisibility(GONE);
        //endregion
        //region Inflate attributes
        //region init shared objects
        call_V.setVisibility(GONE);
        // Cleared so that a redraw replaces the columns instead of adding a second set.
        layouts_LL.removeAllViews();
        final Typeface myriadPro = (Typeface) Storage.get("myriadPro");
        String description = null;
        final LinearLayout[] layouts = new LinearLayout[cols];
        final LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each column gets an equal share of the width; with cols = 3, each weight is 1/3.
        layoutParams.weight = 1f / cols;
        //endregion
        //region create divider params
        final LayoutParams dividerParams = new LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
        int margins = (int) parent.getResources().getDimension(R.dimen.m_default);
        dividerParams.setMargins(0, margins, 0, margins);
        //endregion
        for (int i = 0; i < cols; ++i) {
          layouts[i] = new LinearLayout(parent);
          layouts[i].setLayoutParams(layoutParams);
          layouts[i].setOrientation(LinearLayout.VERTICAL);
          if (i > 0) {
            ImageView divider = new ImageView(parent);
            divider.setLayoutParams(dividerParams);
            divider.setBackgroundColor(parent.getResources().getColor(R.color.line_color));
            layouts_LL.addView(divider);
          }
          layouts_LL.addView(layouts[i]);
        }

        int column = 0;
        int inColumn = 0;
        // perColumn uses integer division over all attributes, including the "_" entries that are
        // never placed. With 7 entries and cols = 2, perColumn is 3: the first three visible rows
        // fill column 0 and all the rest go to column 1. With fewer entries than columns,
        // perColumn is 0, so each row moves on to the next column until the last one.
        int perColumn = object.attributesFull.size() / cols;
        Easy.logD("Всего", object.attributesFull.size(), "В столбце", perColumn);
        for (final NameValuePair item : object.attributesFull) {
          String name = item.getName();
          // Names starting with "_" carry data rather than rows: "_phone" arms the call button and
          // "_description" fills the text below the grid. Any other underscored name is dropped.
          if (name.startsWith("_")) {
            if ("_phone".equals(name)) {
              call_V.setVisibility(VISIBLE);
              call_V.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                  call(item.getValue());
                }
              });
            } else if ("_description".equals(name))
              description = item.getValue();
          } else {
            View view = LayoutInflater.from(parent).inflate(R.layout.item_realty_view_attribute, null);
            TextView name_TV = (TextView) view.findViewById(R.id.tv_realty_view_item_name);
            TextView attribute_TV = (TextView) view.findViewById(R.id.tv_realty_view_item_attribute);

            name_TV.setTypeface(myriadPro);
            attribute_TV.setTypeface(myriadPro);

            name_TV.setText(item.getName().toUpperCase());
            attribute_TV.setText(item.getValue());

            layouts[column].addView(view);
            // move on to the next column once the current one is filled
            if (++inColumn >= perColumn && column < cols - 1) {
              inColumn = 0;
              column++;
            }
          }
        }
        if (description != null) {
          description_TV.setText(description);
          description_TV.setVisibility(VISIBLE);
        } else description_TV.setVisibility(GONE);

        // Runs before the attributes become visible, so the ad block is ready when the section
        // appears.
        initAd();
        attributes_LL.setVisibility(VISIBLE);
        //endregion
        base_SV.post(new Runnable() {
          public void run() {
            base_SV.smoothScrollTo(0, 0);
          }
        });
      } catch (Exception e) {
        Easy.logE(e.getMessage());
        Utils.reportError(RealtyViewFragment.class.getSimpleName(), "Object id: " + object.id, Utils.stackTraceToString(e));
        parent.showToast("Ошибка обработки данных");
      }
      // Runs even after a failure, so the navigation buttons stay usable and the claim and call
      // buttons follow isOwnObject.
      buttonsContainer_V.setVisibility(VISIBLE);
      if (isOwnObject) {
        claim_B.setVisibility(GONE);
        call_V.setVisibility(GONE);
      } else claim_B.setVisibility(VISIBLE);
    }
  };

  /**
   * Shows the "object of the day" from the full data as a list row under its own headline and
   * description. If full data is missing or the object is itself an ad (blockAd), ad_VG is left
   * untouched.
   */
  private void initAd() {
    if (object.sourceFull == null || object.blockAd) return;
    JSONObject adJson = object.sourceFull.optJSONObject("object_of_day");
    if (adJson == null) ad_VG.setVisibility(GONE);
    else {
      // The ad object is reused from Storage when it is already known; otherwise it is built from
      // the short JSON and stored, so later screens find the same instance.
      RealtyObject adObject = Storage.objects().get(Id.create(adJson));
      if (adObject == null) {
        adObject = new RealtyObject();
        adObject.initialiseShort(adJson);
        Storage.objects().put(adObject);
      }
      // An ad for an object the user already saved as a favorite is not shown.
      if (Storage.favorites().contains(adObject.id)) {
        Easy.logD("Рекламный объект уже добавлен в избранное");
        ad_VG.setVisibility(GONE);
      } else {
        ad_VG.setVisibility(VISIBLE);
        Easy.logD("Блок рекламы обнаружен");
        // ad_VG holds two text views at positions 0 and 1, plus the object row at position 2 once
        // one has been added. Removing an existing third child keeps a redraw from stacking rows.
        if (ad_VG.getChildCount() == 3) ad_VG.removeViewAt(2);
        TextView head_TV = (TextView) ad_VG.getChildAt(0);
        TextView description_TV = (TextView) ad_VG.getChildAt(1);
        head_TV.setTypeface((Typeface) Storage.get("myriadPro"));
        description_TV.setTypeface((Typeface) Storage.get("myriadPro"));

        head_TV.setText(adJson.optString("block_headline"));
        description_TV.setText(adJson.optString("block_description"));

        // Marking the ad object as blockAd makes initAd return early when that object is opened,
        // so an ad screen never shows another ad.
        adObject.blockAd = true;

        ad_VG.addView(RealtyListAdapter.createViewByObject(adObject, parent));
      }
    }
  }

  /**
   * Shows either the "no photo" view or the pager with a counter. The counter is hidden for a
   * single photo and otherwise reads "1/N" at the start.
   */
  private void initPageSwitcher() {
    if (!object.hasPhoto()) {
      pager.setVisibility(GONE);
      photosCount_TV.setVisibility(GONE);
      if (noPhoto_TV != null) noPhoto_TV.setVisibility(VISIBLE);
    } else {
      pager.setVisibility(VISIBLE);
      if (object.photos.size() == 1) photosCount_TV.setVisibility(GONE);
      else {
        photosCount_TV.setVisibility(VISIBLE);
        photosCount_TV.setText("1/" + object.photos.size());
      }
      // The layout may lack the "no photo" view, hence the null checks. It is made invisible
      // rather than gone here, so it still keeps its space.
      if (noPhoto_TV != null) noPhoto_TV.setVisibility(INVISIBLE);

      // The pager gets its own copy of the photo list. The second list is empty and is not read by
      // the adapter.
      HomePagerAdapter adapter = new HomePagerAdapter(parent, new ArrayList<String>(object.photos),
          Collections.<String>emptyList());
      pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
          // position is zero-based, so selecting the third of five photos shows "3/5".
          photosCount_TV.setText((position + 1) + "/" + object.photos.size());
        }

        public void onPageScrollStateChanged(int state) {
        }
      });
      pager.setAdapter(adapter);
      pager.setOnTouchListener(new OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
          // Stops the enclosing ScrollView from taking horizontal swipes. Returning false still
          // lets the pager handle the event itself.
          pager.requestDisallowInterceptTouchEvent(true);
          return false;
        }
      });
      // Keeps one page on each side of the current one, so at most three photos are held at once.
      pager.setOffscreenPageLimit(1);
      pager.startAnimation(AnimationUtils.loadAnimation(parent, R.anim.attributes_appear));
    }
  }

  /**
   * Opens the dialer with the number filled in rather than calling directly. Everything but digits
   * and '+' is removed, so "+1 (555) 010-2030" becomes "+15550102030". A failure to start the
   * dialer is only logged.
   */
  private void call(String phone) {
    Easy.metricaEvent("button-call");
    phone = phone.replaceAll("[^\\d+]", "");
    Intent intent = new Intent(Intent.ACTION_DIAL);
    intent.setData(Uri.parse("tel:" + phone));
    try {
      startActivity(intent);
    } catch (Exception e) {
      Easy.logE("Phone click exception (phone:", phone + ")", e.toString());
    }
  }

  /**
   * Возвращает код типа недвижимости для редактора в зависимости от типа объекта
   *
   * @param type - тип объекта
   * @return - код типа недвижимости
   */
  private String getTypeCode(String type) {
    // Returns the matching index as a string, for example "flats" gives "1". A base not in
    // typeCodes gives "-1", the same value the rent branch uses for an unknown category.
    for (int i = 1; i < typeCodes.length; ++i) {
      if (typeCodes[i].equals(type)) {
        return String.valueOf(i);
      }
    }
    return "-1";
  }

  /**
   * Asks for confirmation, then sends a DELETE for this id with an archive type. On success the
   * category's active list is reloaded through ContentService and the screen closes. A server
   * error message is shown as is, and any other outcome shows a generic toast.
   */
  private View.OnClickListener remove = new OnClickListener() {
    public void onClick(View view) {
      final YesNoDialog dialog = new YesNoDialog(parent);
      String message = parent.getString("10658".equals(Storage.user().agency__id) ? // 10658 – это частник
          R.string.move_to_archive_individual : R.string.move_to_archive);
      dialog.setMessage(message);
      dialog.setYesClick(new View.OnClickListener() {
        public void onClick(View view) {
          dialog.dismiss();
          final EMLSRequest request = new EMLSSignedRequest("v1.1/" + object.id.getBase(), "DELETE");
          request.addParams("ID", object.id.getId());
          request.addParams("archiveType", 27);
          request.execute(new RequestExecutor.Callback() {

            public void handle(boolean ok) {
              if (ok) try {
                // The reply is read as an array whose first element holds a result keyed by the
                // object's base. A reply of any other shape throws JSONException and shows the
                // same failure toast.
                JSONObject response = getSelfRequest().getJsonArray().getJSONObject(0).getJSONObject(object.id.getBase());
                if (response.has("success")) {
                  parent.showToast("Объект перемещён в архив");
                  Easy.metricaEvent("object-remove");
                  //region Launch updating main service
                  Intent service = new Intent(parent, ContentService.class);
                  service.putExtra("url", EMLSRequest.buildUrl("v1.1/" + object.id.getBase() + "/")
                      .addParams("agent", Storage.user().id).toString());
                  service.putExtra("category", object.id.getBase());
                  service.putExtra("part", "signed");
                  service.putExtra("preloading", false);
                  service.putExtra("count_edited", true);
                  service.putExtra("preloading", false);
                  service.putExtra("action", ContentService.ACTION_LOAD_OBJECTS);
                  parent.startService(service);
                  //endregion
                  parent.onBackPressed();
                } else if (response.has("error-message"))
                  parent.showMessage(response.getString("error-message"));
                else parent.showToast("Не удалось удальть объект");
              } catch (JSONException e) {
                parent.showToast("Не удалось удальть объект");
              } else parent.showToast("Не удалось удальть объект");
            }
          });
        }
      });
      dialog.show();
    }
  };

  /**
   * The dialog is built on the first click and kept in the listener, so later clicks reuse it and
   * its four buttons. Each button action dismisses it.
   */
  private View.OnClickListener share = new View.OnClickListener() {
    Dialog dialog;

    public void onClick(View view) {
      if (dialog == null) {
        dialog = new Dialog(view.getContext());
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setContentView(R.layout.dialog_share);

        Button copy_B = (Button) dialog.findViewById(R.id.b_share_copy);
        Button sms_B = (Button) dialog.findViewById(R.id.b_share_sms);
        Button other_B = (Button) dialog.findViewById(R.id.b_share_email);
        Button open_B = (Button) dialog.findViewById(R.id.b_share_open);

        copy_B.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            Easy.metricaEvent("button-share-copy");
            // Before HONEYCOMB only the older text ClipboardManager exists; later versions use the
            // content ClipboardManager with a plain-text ClipData.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
              ClipboardManager clipboard = (ClipboardManager) parent.getSystemService(Context.CLIPBOARD_SERVICE);
              clipboard.setText(object.externalUrl);
            } else {
              android.content.ClipboardManager clipboard = (android.content.ClipboardManager) parent.getSystemService(Context.CLIPBOARD_SERVICE);
              ClipData clip = ClipData.newPlainText("EMLS 24 object url", object.externalUrl);
              clipboard.setPrimaryClip(clip);
            }
            parent.showToast("Ссылка скопирована в буфер обмена");
            dialog.dismiss();
          }
        });

        open_B.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            Easy.metricaEvent(" button-open-site");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(object.externalUrl));
            intent.putExtra("self_intent", true);
            try {
              parent.startActivity(intent);
            } catch (ActivityNotFoundException e) {
              parent.showToast("Не найдено приложение для просмотра ссылки");
            }
            dialog.dismiss();
          }
        });

        sms_B.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            Easy.metricaEvent("button-share-sms");
            Intent intent;
            // From KITKAT on, a plain-text send is aimed at the default SMS app when one is set;
            // with no default app the system picks a handler. Earlier versions use the sms: view
            // intent with the body in an "sms_body" extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              String defaultApplication = Telephony.Sms.getDefaultSmsPackage(parent);
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, object.externalUrl);

              if (defaultApplication != null)
                intent.setPackage(defaultApplication);
            } else {
              intent = new Intent(Intent.ACTION_VIEW);
              intent.setData(Uri.parse("sms:"));
              intent.setType("vnd.android-dir/mms-sms");
              intent.putExtra("sms_body", object.externalUrl);
            }

            try {
              parent.startActivity(intent);
            } catch (ActivityNotFoundException e) {
              parent.showToast("Ваше устройство не может отправлять смс сообщения.");
            }
            dialog.dismiss();
          }
        });

        other_B.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            Easy.metricaEvent("button-share-other");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, object.externalUrl);

            try {
              // A chooser lets the user pick any app that takes plain text.
              parent.startActivity(Intent.createChooser(intent, "Все способы"));
            } catch (ActivityNotFoundException e) {
              parent.showToast("Не найдено подходящих приложений");
            }
            dialog.dismiss();
          }
        });
      }

      dialog.show();
    }
  };

  /**
   * Pages the object's photo links. Each page shows one image and, when tapped, opens the
   * full-size gallery at that index. All pages share a single ElGreco container, which shows a
   * broken-image bitmap when a load fails.
   */
  private class HomePagerAdapter extends PagerAdapter {
    private final List<String> links;
    private final Context context;
    private final List<String> linksFull;
    private ElGreco.Container imagesLoader;

    public HomePagerAdapter(Context context, List<String> links, List<String> linksFull) {
      this.links = links;
      this.context = context;
      this.linksFull = linksFull;
      this.imagesLoader = ElGreco.withContainer();
      this.imagesLoader.setBroken(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.broken));
    }

    public int getCount() {
      return links.size();
    }

    /**
     * instantiateItem returns the page view itself as the key, so a plain equality check matches
     * them.
     */
    public boolean isViewFromObject(View view, Object object) {
      return view.equals(object);
    }

    public Object instantiateItem(ViewGroup collection, final int position) {
      View page_V = LayoutInflater.from(parent).inflate(R.layout.view_pager_item, null);
      ImageView iv = (ImageView) page_V.findViewById(R.id.iv_pager_photo);
      // The shared loader's indicator is replaced before each load, pointing it at this page's
      // progress bar.
      imagesLoader.setLoadIndicator(page_V.findViewById(R.id.pb_pager_load));
      imagesLoader.obtain(links.get(position), iv);
      collection.addView(page_V);
      page_V.setOnClickListener(new OnClickListener() {

        // Each page keeps its own last-tap time. A tap within 700 ms of the previous accepted tap
        // is ignored, so a quick double tap does not open the gallery twice.
        private long lastTime;

        public void onClick(final View view) {
          long delta = System.currentTimeMillis() - lastTime;
          if (delta < 700) return;
          lastTime = System.currentTimeMillis();
          // Full-size images need a connection. On a mobile network, when Registry's
          // "show_mobile_attention" is set, the user must confirm before the gallery opens;
          // otherwise it opens at once.
          if (!EMLSApp.isOnline())
            parent.showMessage(R.string.not_connection_for_large_image);
          else if (Registry.optB("show_mobile_attention") && EMLSApp.isMobileNetwork()) {
            final Dialog dialog = new Dialog(parent);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCanceledOnTouchOutside(true);

            dialog.setContentView(R.layout.dialog_yes_no);

            TextView message_TV = (TextView) dialog.findViewById(R.id.tv_yes_no_message);
            message_TV.setText(R.string.large_image_mobile_internet_warning);

            dialog.findViewById(R.id.b_yes_no_no).setOnClickListener(new OnClickListener() {
              public void onClick(View v) {
                dialog.dismiss();
              }
            });
            dialog.findViewById(R.id.b_yes_no_yes).setOnClickListener(new OnClickListener() {
              public void onClick(View v) {
                showLargeImage(position);
                dialog.dismiss();
              }
            });
            dialog.show();
          } else showLargeImage(position);
        }
      });
      return page_V;
    }

    /**
     * Clears ElGreco and removes the page when the pager drops it.
     */
    public void destroyItem(ViewGroup collection, int position, Object view) {
      ElGreco.clear();
      collection.removeView((View) view);
      System.gc();
    }

    /**
     * The gallery gets the full-size photo urls, the tapped index and the object id. The id lets
     * SHOW_IMAGE broadcasts from the gallery be matched back to this object, and the custom
     * transition replaces the default one.
     */
    private void showLargeImage(int position) {
      Bundle bundle = new Bundle(3);
      bundle.putStringArray("urls", object.photosFull.toArray(new String[object.photosFull.size()]));
      bundle.putInt("index", position);
      bundle.putParcelable("id", object.id);
      parent.goTo(PhotoGalleryActivity.class, bundle, 986);
      parent.overridePendingTransition(R.anim.gallery_appear, R.anim.stay);
    }

  }

  /**
   * The receiver is registered on each inflateView call and unregistered in onDestroy and before
   * a configuration change inflates the view again.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      // A broadcast without a command reads as '0'.
      char command = intent.getCharExtra("command", '0');
      switch (command) {
        // objects loaded, or loading of an object failed
        case BroadcastConstants.OBJECTS_UPDATED:
          if (object != null) {
            Parcelable[] tmp = intent.getParcelableArrayExtra("ids");
            if (tmp != null) {
              // Copies the Parcelable array into an Id array. Each element must be an Id, or the
              // copy throws ArrayStoreException.
              Id[] ids = Arrays.copyOf(tmp, tmp.length, Id[].class);
              for (Id id : ids)
                if (id.equals(object.id)) {
                  parent.head.finishLoading();
                  Easy.logD("Перерисовываю объект", id);
                  if (pager != null) {
                    PagerAdapter adapter = pager.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                  }
                  // Redraws only when this object's id is among the updated ones. The break leaves
                  // only the for loop, and the outer break then ends the case.
                  setAppearance.run();
                  break;
                }
            } else { // ошибка связана с конкретным объектом
              // Without an ids array the broadcast reports a failed load. Only an error for this
              // object stops the indicator, shows a toast and offers the reload button.
              Id errorId = intent.getParcelableExtra("error_id");
              if (object.id.equals(errorId)) {
                parent.head.finishLoading();
                parent.showToast("Не удалось загрузить подробную информацию");
                if (object.id.isStub()) {//Если категория объекта неизвестна
                  Easy.logD("категория объекта неизвестна");
                  favorite_CB.setVisibility(GONE);
                }
                reload_B.setVisibility(VISIBLE);
              }
            }
          }
          break;
        // object no longer belongs to the user
        case BroadcastConstants.DEAUTHORIZED:
          // Redraws only if the object was shown as owned, so views that only an owner sees are
          // hidden again.
          if (isOwnObject) {
            isOwnObject = false;
            Easy.logD("Объект не принадлежит пользователю. Перерисовываю.");
            setAppearance.run();
          }
          break;
        // object may now belong to the user
        case BroadcastConstants.AUTHORIZED:
          // Redraws when the newly logged-in user owns the object. setAppearance then shows the
          // owner's buttons.
          if (Storage.user().isOwnObject(object)) {
            isOwnObject = true;
            Easy.logD("Объект принадлежит пользователю. Перерисовываю.");
            setAppearance.run();
          }
          break;
        // photo index changed in the gallery
        case BroadcastConstants.SHOW_IMAGE:
          if (object.id.equals(intent.getParcelableExtra("id")))
            try {
              // Falls back to the current page when no index is sent. Errors while moving the
              // pager are only logged.
              int index = intent.getIntExtra("index", pager.getCurrentItem());
              pager.setCurrentItem(index);
            } catch (Exception e) {
              Easy.logE(e);
            }
          break;
      }
    }
  };

  /**
   * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, as
   * after the early return in inflateView. That case is logged so the super call still runs.
   */
  public void onDestroy() {
    try {
      parent.unregisterReceiver(receiver);
    } catch (IllegalArgumentException e) {
      Easy.logE(e);
    }
    super.onDestroy();
  }

  /**
   * Runs when the host activity handles the configuration change itself. The old content is
   * removed and inflated again, so new resources such as the column count apply and setAppearance
   * is posted once more.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    base_V.removeAllViews();
    // inflateView registers the receiver again, so the earlier registration is dropped first.
    try {
      parent.unregisterReceiver(receiver);
    } catch (IllegalArgumentException e) {
      Easy.logE(e);
    }
    base_V.addView(inflateView(parent.getLayoutInflater()));
  }

}
