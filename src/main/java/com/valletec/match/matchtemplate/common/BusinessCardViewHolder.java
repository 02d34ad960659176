package com.valletec.match.matchtemplate.common;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valletec.match.matchtemplate.R;

/**
 * Holds one card row with a front and a back face. Flipping swaps the faces with paired animator
 * sets, and the back also hosts the notes editor.
 */
public class BusinessCardViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "BusinessCardViewHolder";
    private static final String TAG_EXCEPTION =  TAG + "Exception";

    /**
     * Records the side the last flip moved toward. flipCard() sets it as soon as a flip starts,
     * not when the flip ends.
     */
    private boolean isShowingBack = false;

    private Context context;
    private InputMethodManager inputMethodManager;

    private BusinessCardClickListener clickListener;

    public TextView nameTextView;
    public TextView titleTextView;
    public TextView companyTextView;
    public TextView emailTextView;
    public TextView phoneTextView;
    public TextView phoneExtensionTextView;
    public ViewGroup notesBar;
    public TextView notesTextView;
    public Button notesDoneButton;
    public EditText notesEditText;

    private View front;
    private View frontLayout;
    private View back;

    private AnimatorSet leftOutAnimation;
    private AnimatorSet rightOutAnimation;
    private AnimatorSet leftInAnimation;
    private AnimatorSet rightInAnimation;
    private AnimatorSet showFrontAnimation;
    private AnimatorSet showBackAnimation;

    public BusinessCardViewHolder(View itemView) {
        super(itemView);

        context = itemView.getContext();
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Get references to all the views we need
        nameTextView = (TextView) itemView.findViewById(R.id.name);
        titleTextView = (TextView) itemView.findViewById(R.id.title);
        companyTextView = (TextView) itemView.findViewById(R.id.company);
        emailTextView = (TextView) itemView.findViewById(R.id.email);
        phoneTextView = (TextView) itemView.findViewById(R.id.phone);
        phoneExtensionTextView = (TextView) itemView.findViewById(R.id.phone_extension);
        notesBar = (ViewGroup) itemView.findViewById(R.id.notes_bar);
        notesTextView = (TextView) itemView.findViewById(R.id.notes);
        notesDoneButton = (Button) itemView.findViewById(R.id.notes_done_button); // The "Done"
                                                                                  // button while
                                                                                  // editing notes
        notesEditText = (EditText) itemView.findViewById(R.id.notes_edit_text);
        front = itemView.findViewById(R.id.front);
        frontLayout = itemView.findViewById(R.id.front_layout); // Used for ripple effect
        back = itemView.findViewById(R.id.back);
        // The back starts hidden. showBackAnimation makes it visible when its flip starts.
        back.setVisibility(View.GONE);

        // Both faces must get their camera distance before any flip runs, since the rotation's
        // perspective depends on it.
        changeCameraDistance();

        // Load AnimatorSet objects that define the flip animation
        leftOutAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.left_out_animation);
        rightOutAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.right_out_animation);
        leftInAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.left_in_animation);
        rightInAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.right_in_animation);

        // Set the views to be animated by the above AnimatorSet objects
        leftInAnimation.setTarget(front);
        rightOutAnimation.setTarget(back);

        // Create an AnimatorSet object to play all the animations needed to transition to front
        showFrontAnimation = new AnimatorSet();
        // Front rotates in while back rotates out, and both finish together.
        showFrontAnimation.playTogether(leftInAnimation, rightOutAnimation);

        // Add a listener to start showing front before the animation starts and stop showing back
        // when the animation finishes
        showFrontAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                front.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                back.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        // Similar as above but for back now
        rightInAnimation.setTarget(back);
        leftOutAnimation.setTarget(front);

        showBackAnimation = new AnimatorSet();
        showBackAnimation.playTogether(rightInAnimation, leftOutAnimation);
        showBackAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                back.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                front.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Set click listeners
        front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps on the front are ignored.
                if (clickListener != null) {
                    clickListener.onItemClick(BusinessCardViewHolder.this);
                }
            }
        });

        // Start editing notes when the notes section (back side) on the card is tapped
        notesBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editNotes();
            }
        });

        // "Done" button on notes editing bar should only be clickable if back is showing
        notesDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the front is showing, Done does nothing: notes are neither saved nor
                // reported.
                if (isShowingBack) {
                    finishEditingNotes(true, null);
                }
            }
        });
    }

    /**
     * Make the size of the cards look smaller when flipped. This prevents the back from appearing
     * too big.
     */
    private void changeCameraDistance() {
        // Set the camera distance so that the field of view doesn't narrow so much resulting in
        // the back appearing too big when flipped
        int distance = 8000;
        // For example, a density of 2.0 gives 16000 pixels. Scaling by density keeps the same
        // perspective across screens.
        float scale = context.getResources().getDisplayMetrics().density * distance;
        front.setCameraDistance(scale);
        back.setCameraDistance(scale);
    }

    /**
     * Animate the card flipping.
     */
    public void flipCard() {
        // The flag changes as the animation starts, so a second call during a flip starts the
        // reverse animation at once.
        if (!isShowingBack) {
            showBackAnimation.start();
            isShowingBack = true;
        } else {
            showFrontAnimation.start();
            isShowingBack = false;
        }
    }

    /**
     * Flip the card to begin editing the "notes" field. Show keyboard after animation ends.
     */
    public void editNotes() {
        // Show back of card and start edit
        if (back.getVisibility() == View.GONE) {
            // The back's layout needs to already be visible before notesEditText gets
            // requestFocus() called on it, so that it can be scrolled to visibility.
            back.setVisibility(View.VISIBLE);
        }

        // If the back is already showing there is no flip, and focus and keyboard are not
        // requested here.
        if (!isShowingBack) {
            // Make sure requestFocus() and showSoftInput() get called AFTER the flipCard()
            // animation finishes
            flipCard();
            // Handler() binds to the calling thread's looper, so this method must run on the UI
            // thread.
            Handler handler = new Handler();
            // The delay equals the flip length, so focus and keyboard come after the back has
            // turned in.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notesEditText.requestFocus();
                    inputMethodManager.showSoftInput(notesEditText, 0);
                }
            }, context.getResources().getInteger(R.integer.anim_length));
        }

        // The listener is told on every call, even when the back was already showing.
        if (clickListener != null) {
            clickListener.onNotesEditClick(this);
        }
    }

    /**
     * Clean up after editing Notes. Optionally hide the keyboard.
     * @param shouldCloseKeyboard   true if the keyboard should get hidden
     * @param animationEndListener  Will be called after the flip animation ends (after the
     *                              back is no longer visible).
     */
    public void finishEditingNotes(final boolean shouldCloseKeyboard, final CallbackListener animationEndListener) {
        // The text is copied into notesTextView whether or not the back is showing.
        final String notes = notesEditText.getText().toString();
        notesTextView.setText(notes);

        // The token is taken before the flip starts and reused in the delayed task.
        final IBinder windowToken = notesEditText.getApplicationWindowToken();

        // With the front already showing the delay is 0, but the task is still posted, so the
        // callback always runs after this method returns.
        int delay = 0;
        if (isShowingBack) {
            flipCard();
            // Give time for the animation to finish, then close the keyboard
            delay = context.getResources().getInteger(R.integer.anim_length);
        }

        // Close keyboard and call back after animation finishes
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldCloseKeyboard) {
                    inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
                }
                if(animationEndListener != null) {
                    animationEndListener.onCall(null);
                }
            }
        }, delay);

        // The listener receives the notes immediately, before the flip and the delayed keyboard
        // task finish.
        if (clickListener != null) {
            clickListener.onNotesDoneClick(this, notes);
        }
    }

    /**
     * Animates the highlight of the card, fading from the highlight color to white.
     */
    public void highlight() {
        if (context != null) {
                int yellow = ContextCompat.getColor(context, R.color.highlight);
                // The fade replaces frontLayout's ripple background with a plain color. It starts
                // after 200 ms and runs 1000 ms, ending about 1200 ms after this call.
                ObjectAnimator colorFade = ObjectAnimator.ofObject(frontLayout, "backgroundColor", new ArgbEvaluator(), yellow, Color.WHITE);
            colorFade.setStartDelay(200);
            colorFade.setDuration(1000);
            colorFade.start();

            // The ripple is restored both on normal end and on cancel.
            colorFade.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) {
                    resetRippleBackground();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    resetRippleBackground();
                }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
        }
    }

    /**
     * After card's background white again, reset the background to be the card's ripple.
     */
    private void resetRippleBackground() {
        // selectableItemBackground needs API 11 or higher.
        if (frontLayout != null && context != null && Build.VERSION.SDK_INT >= 11) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            // Resolves the theme attribute to a drawable resource id, following references.
            theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            frontLayout.setBackgroundResource(typedValue.resourceId);
        }
    }

    public void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(notesEditText.getApplicationWindowToken(),0);
    }

    public void setClickListener(BusinessCardClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
