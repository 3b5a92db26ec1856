/*
 * A custom title bar that inflates fragment_head into itself and must be created with an
 * EMLSActivity context, which it uses for back navigation, the title, assets and animations. It
 * shows the activity title in a shared font, a back control, optional right-hand buttons, a reload
 * button that doubles as a spinning loading indicator, and an optional dropdown on the title.
 * Loading is counted: each startLoading needs a matching finishLoading, and the spin keeps
 * repeating until the count reaches zero. Dropdown items are collected in a list and turned into a
 * DownDialog on the first title tap, and the dialog is rebuilt after items are added.
 */
package com.welrovex.terminal.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.activity.MainActivity;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.Storage;

import java.util.LinkedList;
import java.util.List;

public class Head extends RelativeLayout {
    private TextView label_TV;
    private LinearLayout rightButtonsContainer_LL;
    private View back_B;
    private View update_B;
    private View bottomLine_V;
    private ImageView backIndicator_IV;
    private ImageView dropdownIndicator_IV;
    private View base_V;
    private View logo_V;

    /**
     * Number of callers currently loading; finishLoading never takes it below 0.
     */
    private byte loadingObjects;
    private boolean transparentBackground;
    /**
     * Whether the reload button should stay visible once loading ends.
     */
    private boolean updateShowing;
    /**
     * Prevents a second spin from starting while one is already running.
     */
    private boolean animationShowing;
    private boolean dropdownEnabled = false;

    private List<String> dropdownItems;
    private OnDropdownItemClickListener dropdownItemClickListener;
    private EMLSActivity parent;
    /**
     * Built on the first title tap from dropdownItems and reset to null when an item is added, so
     * the next tap rebuilds it.
     */
    DownDialog contextDialog;

    public Head(Context context) {
        this(context, null);
    }

    public Head(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Head(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Throws ClassCastException unless the view is created with an EMLSActivity context.
        parent = (EMLSActivity) context;
        // The inflated layout is attached to this view, so its root becomes child 0;
        // setTransparentBackground recolours that root.
        parent.getLayoutInflater().inflate(R.layout.fragment_head, this, true);
        base_V = getChildAt(0);
        init();
    }

    private void init() {
        Easy.start();
        back_B = findViewById(R.id.b_head_back);
        ImageView help_B = (ImageView) findViewById(R.id.ib_head_help);
        label_TV = (TextView) findViewById(R.id.tv_head_label);
        update_B = findViewById(R.id.ib_head_update);
        dropdownIndicator_IV = (ImageView) findViewById(R.id.iv_head_dropdown_indicator);
        bottomLine_V = findViewById(R.id.iv_head_bottom_line);
        backIndicator_IV = (ImageView) findViewById(R.id.iv_head_back_indicator);
        rightButtonsContainer_LL = (LinearLayout) findViewById(R.id.ll_head_buttons);
        logo_V = findViewById(R.id.iv_head_logo);
        // The field has no initialiser, so the list is created here.
        if (dropdownItems == null) {
            dropdownItems = new LinkedList<String>();
        }

        help_B.setVisibility(GONE);

        // MainActivity shows the drawer icon in place of the back indicator image.
        if (parent instanceof MainActivity) {
            backIndicator_IV.setImageDrawable(getResources().getDrawable(R.drawable.ic_drawer));
        }

        // Default back action, which setLeftButtonClick can replace.
        back_B.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.onBackPressed();
            }
        });

        label_TV.setText(parent.getTitle());

        Typeface tf = (Typeface) Storage.get("myriadPro");
        // The first Head to initialise loads the font from assets and caches it in Storage under
        // the key the list adapters read.
        if (tf == null) {
            tf = Typeface.createFromAsset(parent.getAssets(), "fonts/MyriadPro-Regular.otf");
            Storage.put("myriadPro", tf);
        }

        label_TV.setTypeface(tf);
        label_TV.setSelected(true);

        // Both flags still hold their defaults of false here, so the reload button and the
        // dropdown indicator start hidden.
        showUpdateButton(updateShowing);
        setDropdownMenuEnabled(dropdownEnabled);

        Easy.finish("Head initialisation: ");
    }

    /**
     * Enable or disable the dropdown menu with items added with {@link #addLabelDropdownItem(String)}
     */
    public void setDropdownMenuEnabled(boolean enabled) {
        // Enabling shows the indicator only when items exist, through updateDropdown.
        if (enabled) {
            updateDropdown();
        } else {
            dropdownIndicator_IV.setVisibility(INVISIBLE);
            label_TV.setEnabled(false);
        }
        dropdownEnabled = enabled;
    }

    /**
     * Set top label (text)
     */
    public void setLabel(final String label) {
        if (label_TV != null) {
            label_TV.setText(label);
        }
    }

    /**
     * Register a loading object and show the loading animation
     */
    public void startLoading() {
        // Each call raises the count; showLoadingAnimation starts the spin only if it is not
        // already running.
        ++loadingObjects;
        if (update_B != null) {
            showLoadingAnimation();
        }
    }

    /**
     * Unregister a loading object
     */
    public void finishLoading() {
        if (loadingObjects > 0) {
            --loadingObjects;
        }
    }

    /**
     * Show or hide the reload button
     */
    public void showUpdateButton(boolean show) {
        updateShowing = show;
        // While loading, visibility is left to the loading animation, which hides the button at
        // the end if show is false; enabled always follows show.
        if (loadingObjects == 0) {
            update_B.setVisibility(show ? VISIBLE : GONE);
        }
        update_B.setEnabled(show);
    }

    /**
     * Add a button to the right buttons container of the head
     */
    public ImageButton addRightButton(Drawable icon, Context context) {
        ImageButton rightButton = (ImageButton) LayoutInflater.from(context).inflate(R.layout.view_b_toolbar, null);
        rightButton.setImageDrawable(icon);
        int height = (int) context.getResources().getDimension(R.dimen.h_head);
        rightButton.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        // Index 1 puts each new button right after the container's first child, so later buttons
        // appear left of earlier ones; the container must already hold at least one child.
        rightButtonsContainer_LL.addView(rightButton, 1);
        return rightButton;
    }

    /**
     * Set reload button click
     */
    public void setUpdateClick(View.OnClickListener listener) {
        update_B.setOnClickListener(listener);
    }

    /**
     * Set back button click
     */
    public void setLeftButtonClick(View.OnClickListener listener) {
        // If the back button is disabled, the listener goes to the indicator image instead.
        if (back_B.isEnabled()) {
            back_B.setOnClickListener(listener);
        } else {
            backIndicator_IV.setOnClickListener(listener);
        }
    }

    /**
     * Add item to the dropdown menu
     */
    public void addLabelDropdownItem(final String label) {
        if (dropdownItems == null) {
            dropdownItems = new LinkedList<String>();
        }

        dropdownItems.add(label);
        // Drops the built dialog so the next tap includes the new item.
        contextDialog = null;

        if (dropdownEnabled) {
            updateDropdown();
        }
    }

    /**
     * Clear items of dropdown menu
     */
    public void clearDropdownItems() {
        dropdownItems.clear();
        updateDropdown();
    }

    /**
     * Set dropdown menu items click listener
     */
    public void setOnDropdownItemClickListener(OnDropdownItemClickListener listener) {
        dropdownItemClickListener = listener;
    }

    /**
     * Update items of dropdown menu with current items
     */
    private void updateDropdown() {
        // With no items the title is disabled and the indicator hidden; otherwise a tap on the
        // title opens the menu.
        if (dropdownItems.isEmpty()) {
            dropdownIndicator_IV.setVisibility(INVISIBLE);
            label_TV.setEnabled(false);
        } else {
            dropdownIndicator_IV.setVisibility(VISIBLE);
            label_TV.setEnabled(true);

            label_TV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Highlights the title while the menu is open; the dismiss listener below
                    // clears it.
                    label_TV.setBackgroundColor(getResources().getColor(R.color.bg_p_options));

                    if (contextDialog == null) {
                        // Placed one head height below the top and, horizontally, at the logo's
                        // right edge; if that edge is 0, DownDialog anchors to the right side
                        // instead.
                        contextDialog = new DownDialog(parent, (int) parent.getResources().getDimension(R.dimen.h_head), logo_V.getRight());
                        View.OnClickListener clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String label = ((TextView) v).getText().toString();
                                contextDialog.dismiss();

                                // Choosing the label already shown does nothing; otherwise the
                                // listener runs before the title changes, so getLabel still
                                // returns the old label inside it.
                                if (!label.equals(label_TV.getText().toString())) {
                                    if (dropdownItemClickListener != null) {
                                        dropdownItemClickListener.onItemClick(label);
                                    }
                                    label_TV.setText(label);
                                }
                            }
                        };
                        for (String item : dropdownItems) {
                            contextDialog.addElement(item, clickListener);
                        }
                        contextDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                label_TV.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            }
                        });
                    }

                    contextDialog.show();
                }
            });
        }
    }

    /**
     * Set transparent mode to the head
     */
    public void setTransparentBackground(boolean enabled) {
        // Only a change of mode starts an animation; repeated calls with the same value do
        // nothing.
        if (transparentBackground != enabled) {
            transparentBackground = enabled;
            // Cancels any appear animation still running before the new one starts.
            clearAnimation();
            Animation appear = AnimationUtils.loadAnimation(parent, R.anim.attributes_appear);
            appear.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The background swaps as the appear animation starts and reads the field at
                    // that moment, so the newest mode wins.
                    if (transparentBackground) {
                        // setBackground exists from API 16 on; older versions use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            base_V.setBackground(getResources().getDrawable(R.drawable._view_head_gradient));
                        } else {
                            base_V.setBackgroundDrawable(getResources().getDrawable(R.drawable._view_head_gradient));
                        }
                        bottomLine_V.setVisibility(GONE);
                    } else {
                        base_V.setBackgroundColor(getResources().getColor(R.color.bg_head));
                        bottomLine_V.setVisibility(VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(appear);
        }
    }

    /**
     * Start animation of update button
     */
    private void showLoadingAnimation() {
        if (!animationShowing) {
            update_B.setVisibility(VISIBLE);
            final Animation processing = AnimationUtils.loadAnimation(parent, R.anim.loader_rotate);
            processing.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Each spin cycle ends here and restarts while anything is still loading, so
                    // finishLoading takes effect only when the current cycle ends.
                    if (loadingObjects > 0) {
                        update_B.startAnimation(processing);
                    } else {
                        animationShowing = false;
                        // When the button is not wanted, it fades out and becomes GONE only after
                        // the fade ends.
                        if (!updateShowing) {
                            Animation loadingDisappearance = AnimationUtils.loadAnimation(parent, R.anim.loader_disappearance);
                            loadingDisappearance.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    update_B.setVisibility(GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            update_B.startAnimation(loadingDisappearance);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            update_B.startAnimation(processing);
            // Set after the spin starts, so later startLoading calls only raise the counter.
            animationShowing = true;
        }
    }

    /**
     * Get label of head
     *
     * @return label
     */
    public String getLabel() {
        return label_TV.getText().toString();
    }

    public interface OnDropdownItemClickListener {
        void onItemClick(String item);
    }
}
