/*
 * Holds the views of the assistance box for a screen. init() has to run first: it finds every
 * child view by id, gives both lists a vertical LinearLayoutManager and hides both blocks, and
 * every other method except getContext uses those fields. The fill methods attach an adapter and
 * make a block visible. The guide block switches between three states that exclude each other (the
 * single step, the full list and the all-complete line), while the help list is only folded or
 * unfolded. The owner sets the click listeners, keeps track of the guide position and decides
 * which step showGuidePosition shows.
 */
package com.zalrotia.sdk.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk.adapters.AssistanceGuideAdapter;
import com.zalrotia.sdk.adapters.AssistanceHelpsAdapter;
import com.zalrotia.sdk.utils.AnimationUtils;
import com.zalrotia.sdk2.R;

import restmodule.models.AssistanceModel;

/**
 * The views of the assistance box (layout lvg_assistance_box) under the given root: the help
 * block (title, messages) and the guide block (the current step with its check box and
 * back/skip/next, the list of all steps, the "all complete" line). Both blocks start hidden.
 */
public class AssistanceView {

    private final Context context;
    private final View itemView;

    private View helpBox;
    private TextView helpTitle;
    private RecyclerView helpList;
    private View guideBox;
    private TextView guideTitle;
    private View stepBox;
    private CheckBox stepChecker;
    private TextView stepPrev;
    private TextView stepSkip;
    private TextView stepNext;
    private RecyclerView guideList;
    private View allComplete;

    public AssistanceView(Context context, View itemView) {
        this.context = context;
        this.itemView = itemView;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Until this runs every view field is null; if an id is missing under itemView, findViewById
     * returns null and the setLayoutManager or setVisibility calls below throw.
     */
    public void init() {
        helpBox = itemView.findViewById(R.id.assistance_help_box);
        helpTitle = itemView.findViewById(R.id.assistance_help_title);
        helpList = itemView.findViewById(R.id.assistance_help_list);
        guideBox = itemView.findViewById(R.id.assistance_guide_box);
        guideTitle = itemView.findViewById(R.id.assistance_guide_title);
        stepBox = itemView.findViewById(R.id.assistance_step_box);
        stepChecker = itemView.findViewById(R.id.assistance_step_checker);
        stepPrev = itemView.findViewById(R.id.assistance_step_prev);
        stepSkip = itemView.findViewById(R.id.assistance_step_skip);
        stepNext = itemView.findViewById(R.id.assistance_step_next);
        guideList = itemView.findViewById(R.id.assistance_guide_list);
        allComplete = itemView.findViewById(R.id.assistance_all_complete);
        // A RecyclerView shows nothing without a layout manager, so both lists get one before any
        // adapter is set.
        helpList.setLayoutManager(new LinearLayoutManager(context));
        guideList.setLayoutManager(new LinearLayoutManager(context));
        setHelpBoxEnabled(false);
        setGuideBoxEnabled(false);
    }

    public void setHelpBoxEnabled(boolean enabled) {
        helpBox.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setGuideBoxEnabled(boolean enabled) {
        guideBox.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the help block, folded to its title.
     */
    public void firstFillHelpBlock(String title, AssistanceHelpsAdapter adapter) {
        helpTitle.setText(title);
        helpList.setAdapter(adapter);
        // The list is hidden before the block becomes visible, so the help block first appears
        // folded to its title.
        showOrHideHelps(false);
        setHelpBoxEnabled(true);
    }

    /**
     * Shows the guide block at its first step.
     */
    public void firstFillGuideBlock(String title, AssistanceModel.Guide first, AssistanceGuideAdapter adapter) {
        guideList.setAdapter(adapter);
        // isLast is true when the adapter holds one step or none, so a single-step guide shows
        // "done" instead of "next"; with 3 items it is false.
        showGuidePosition(true, adapter.getItemCount() <= 1, first);
        // Set after showGuidePosition, which writes the step's title into guideTitle, so the block
        // title given here replaces it.
        guideTitle.setText(title);
        setGuideBoxEnabled(true);
    }

    public boolean isGuidesShowing() {
        // Uses the list's visibility to tell list mode from step mode; showAllStepsComplete also
        // hides the list, so that state reads as false.
        return guideList.getVisibility() == View.VISIBLE;
    }

    public boolean isHelpsShowing() {
        return helpList.getVisibility() == View.VISIBLE;
    }

    /**
     * True when the two blocks overlap on the screen.
     */
    public boolean blockAreIntersected() {
        Rect help = new Rect();
        Rect guide = new Rect();
        // getGlobalVisibleRect returns false for a block that is not visible on screen, so a
        // hidden block never counts as overlapping, and the short-circuit skips the remaining
        // calls.
        return helpBox.getGlobalVisibleRect(help) && guideBox.getGlobalVisibleRect(guide) && Rect.intersects(help, guide);
    }

    public void setHelpTitleListener(View.OnClickListener listener) {
        helpTitle.setOnClickListener(listener);
    }

    public void setNextListener(View.OnClickListener listener) {
        stepNext.setOnClickListener(listener);
    }

    public void setSkipListener(View.OnClickListener listener) {
        stepSkip.setOnClickListener(listener);
    }

    public void setPrevListener(View.OnClickListener listener) {
        stepPrev.setOnClickListener(listener);
    }

    public void setStepCheckerListener(View.OnClickListener listener) {
        stepChecker.setOnClickListener(listener);
    }

    public void setGuideTitleListener(View.OnClickListener listener) {
        guideTitle.setOnClickListener(listener);
    }

    /**
     * A short pulse of the step's check box; the listener hears its end.
     */
    public void animateChecking(AnimationUtils.EndAnimatorListener listener) {
        // Scales the check box to 130% over 200 ms, and it stays at that size until
        // releaseCheckerAnimationListener resets it.
        stepChecker.animate().scaleX(1.3f).scaleY(1.3f).setDuration(200).setListener(listener).start();
    }

    public void releaseCheckerAnimationListener() {
        // The listener is detached first, so later animations on this check box no longer call it;
        // the scale is then set straight back to normal size.
        stepChecker.animate().setListener(null);
        stepChecker.setScaleX(1f);
        stepChecker.setScaleY(1f);
    }

    public void setStepAsChecked(boolean checked) {
        stepChecker.setChecked(checked);
    }

    /**
     * The list of all steps, or the current step.
     */
    public void showOrHideGuides(boolean show) {
        // The list and the step box are shown one at a time, and the all-complete line is always
        // hidden, so calling this also leaves the complete state.
        guideList.setVisibility(show ? View.VISIBLE : View.GONE);
        stepBox.setVisibility(show ? View.GONE : View.VISIBLE);
        allComplete.setVisibility(View.GONE);
    }

    public void showOrHideHelps(boolean show) {
        helpList.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showAllStepsComplete() {
        guideList.setVisibility(View.GONE);
        stepBox.setVisibility(View.GONE);
        allComplete.setVisibility(View.VISIBLE);
    }

    public void showGuidePosition(boolean isFirst, boolean isLast, AssistanceModel.Guide guide) {
        guideTitle.setText(guide.getTitle());
        stepChecker.setChecked(guide.isChecked());
        // INVISIBLE rather than GONE keeps the space of the back button, so skip and next stay in
        // the same place on the first step.
        stepPrev.setVisibility(isFirst ? View.INVISIBLE : View.VISIBLE);
        stepNext.setText(isLast ? R.string.assistance_done : R.string.assistance_next);
        // Shows the step box and hides the all-complete line, but leaves guideList's visibility as
        // it is.
        stepBox.setVisibility(View.VISIBLE);
        allComplete.setVisibility(View.GONE);
    }
}
