/*
 * Drives an assistance panel that holds a help block and a step-by-step guide block, following the
 * lifecycle of its owner. On create it sets up the view and wires the click listeners. On the
 * first resume it loads the first AssistanceModel for the current ticket, from the claim's ticket
 * details or else from server settings. A second later it shows the completed state if every step
 * is already checked. Checked steps are tracked as uids in a list that is loaded in the
 * constructor and written back on stop. currentGuidePosition is shared by all the listeners; it
 * runs from 0 to the guide count, and reaching the count means all steps are done.
 */
package com.zalrotia.sdk.helpers;

import android.animation.Animator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.activities.events.AssistanceEvent;
import com.zalrotia.sdk.adapters.AssistanceGuideAdapter;
import com.zalrotia.sdk.adapters.AssistanceHelpsAdapter;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.AnimationUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.AssistanceModel;
import restmodule.models.ticket.TicketDetailed;

/**
 * Also serves as the guide adapter's callback, so taps in the step list come back through
 * onAdapterItemClicked and onAdapterCheckboxClicked.
 */
public class AssistanceController implements LifecycleObserver, AssistanceGuideAdapter.Callback {

    /**
     * Index of the step on screen. A value equal to the guide count means past the last step,
     * which the listeners treat as the completed state.
     */
    private int currentGuidePosition = 0;
    private AssistanceGuideAdapter allStepsAdapter;
    private AssistanceModel assistance;
    private final AssistanceView view;

    /**
     * Uids of checked steps for the current ticket. setStepAsChecked adds and removes entries, and
     * onStop saves the list under the same ticket id.
     */
    private final List<String> storedCheckList;

    /**
     * Set only after fillValues finds a model, so a resume that found no assistance data tries
     * again on the next resume.
     */
    private boolean isDataFilled;

    public AssistanceController(View itemView) {
        view = new AssistanceView(itemView.getContext(), itemView);
        storedCheckList = AssistanceModel.getStoredCheckList(view.getContext(), CommonSingleton.getInstance().getCurrentTicketId());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void onCreate(){

        view.init();
        setListeners();
    }

    /**
     * Stopping is where the checklist is saved, so changes made since the last stop are kept
     * across a restart of the owner.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop(){

        AssistanceModel.storeCheckList(view.getContext(), storedCheckList, CommonSingleton.getInstance().getCurrentTicketId());
    }

    /**
     * Called by the guide adapter when a step is selected
     * @param position position of the selected step
     */
    @Override
    public void onAdapterItemClicked(int position) {

        showGuidePosition(position);
        showOrHideGuides(false);
    }

    @Override
    public void onAdapterCheckboxClicked(int position) {

        setStepAsChecked(position);
    }

    /**
     * While the gauge is active both blocks are disabled. Otherwise each block is enabled only
     * when it has content: at least one help message or at least one guide step.
     */
    public void onPitchGaugeEvent(boolean isActive) {

        boolean isHelpAvailable = !isActive && helpsMayBeEnabled(assistance.getHelp());
        boolean isGuidesAvailable = !isActive && guidesMayBeEnabled(assistance.getGuideList());

        view.setHelpBoxEnabled(isHelpAvailable);
        view.setGuideBoxEnabled(isGuidesAvailable);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume(){

        if(!isDataFilled) {

            fillValues();

            // The completion check waits one second on the main thread, after the first fill has
            // handed its data to the view.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkStatesAndShowComplete();
                }
            }, 1000);

        }
    }

    /**
     * Ticket details take priority; server settings are used only when the ticket gives a null
     * list, not when it gives an empty one. Only the first model of the list is used.
     */
    private void fillValues() {

        List<AssistanceModel> assistanceModels = null;

        long ticketId = CommonSingleton.getInstance().getCurrentTicketId();

        Claims claimById = Claims.getClaimById(ticketId);

        // The claim is looked up by the long id first and then by the id cast to int. If both
        // miss, there are no ticket details and the server settings serve below.
        if(claimById == null)
            claimById = Claims.getClaimById((int) ticketId);

        TicketDetailed ticketDetailed = claimById == null ? null : ClaimDetails.fromLocal(claimById.getTicketId());
        if(ticketDetailed != null) {
            assistanceModels = ticketDetailed.getAssistanceModelList();
        }

        if(assistanceModels == null) {
            assistanceModels = CommonSingleton.getInstance().getServerSetting().getAssistanceModelList();
        }

        // An empty or missing list leaves assistance null and isDataFilled false, and the view is
        // left unfilled.
        if(assistanceModels == null || assistanceModels.isEmpty()) return;

        assistance = assistanceModels.get(0);

        AssistanceModel.Help help = assistance.getHelp();
        if(helpsMayBeEnabled(help)) {

            //show first help
            String helpTitle = help.getTitle() == null ? "Help" : help.getTitle();
            // A null help title falls back to the literal "Help".
            view.firstFillHelpBlock(helpTitle, new AssistanceHelpsAdapter(help.getMessages()));

        } else {

            view.setHelpBoxEnabled(false);
        }

        List<AssistanceModel.Guide> guideList = assistance.getGuideList();
        if(guidesMayBeEnabled(guideList)) {

            // Check marks restored from storage are applied to the guides before the adapter is
            // built, so the step list opens showing them. This pass only sets marks and never
            // clears them.
            updateCheckStates(guideList, storedCheckList);

            //show first guide
            String guideTitle = guideList.get(0).getTitle();
            AssistanceModel.Guide guide = guideList.get(0);

            allStepsAdapter = new AssistanceGuideAdapter(assistance.getGuideList(), this);

            view.firstFillGuideBlock(guideTitle, guide, allStepsAdapter);

        } else {

            view.setGuideBoxEnabled(false);
        }

        isDataFilled = true;
    }

    /**
     * A guide is marked checked when its uid is in the stored list. Guides not in the list keep
     * whatever state they already had.
     */
    private void updateCheckStates(List<AssistanceModel.Guide> guideList, List<String> storedCheckList) {

        for (AssistanceModel.Guide guide : guideList) {

            if(storedCheckList.contains(guide.getUid())) {
                guide.setChecked(true);
            }
        }
    }

    void setListeners() {

        View.OnClickListener helpTitleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isGuidesShowing = view.isGuidesShowing();
                boolean isHelpsShowing = view.isHelpsShowing();

                // When the guide block is expanded over the help block and the two overlap, the
                // guides are collapsed first. If the current step is the last one or beyond, the
                // completed view is shown instead. For example, with 3 steps and position 2, 2 < 2
                // is false, so the completed view is shown.
                if(isGuidesShowing && !isHelpsShowing && view.blockAreIntersected()) {

                    if(assistance.getGuideList() != null) {

                        if(currentGuidePosition < assistance.getGuideList().size()-1) {
                            showOrHideGuides(false);
                        } else {
                            showAllStepsComplete();
                        }
                    }
                }

                showOrHideHelps(!isHelpsShowing);
            }
        };

        view.setHelpTitleListener(helpTitleListener);

        View.OnClickListener nextClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Past the last step there is nothing to confirm, so the tap is ignored.
                if(currentGuidePosition >= assistance.getGuideList().size()) return;

                //if already checked
                boolean alreadyChecked = assistance.getGuideList().get(currentGuidePosition).isChecked();
                // A step that is already checked is not toggled again, because setStepAsChecked
                // flips the state and would uncheck it.
                if(alreadyChecked) {
                    //just go to next step and check was done before

                    currentGuidePosition += 1;
                    showNextStepIfNotLast();

                } else {

                    // The step is checked at once, and the move to the next step waits for the
                    // check animation to finish.
                    setStepAsChecked(currentGuidePosition);
                    view.animateChecking(new AnimationUtils.EndAnimatorListener() {
                        @Override
                        public void afterEnd(Animator animation) {

                            currentGuidePosition += 1;
                            showNextStepIfNotLast();

                            //release listener, for memory clearance
                            view.releaseCheckerAnimationListener();
                        }
                    });
                }
            }
        };
        view.setNextListener(nextClickListener);

        View.OnClickListener skipClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip moves forward without checking the step. Skipping the last step leads to
                // the completed view.
                currentGuidePosition += 1;
                showNextStepIfNotLast();
            }
        };
        view.setSkipListener(skipClickListener);

        View.OnClickListener prevListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back stops at the first step rather than going below zero.
                if(currentGuidePosition > 0) {
                    currentGuidePosition -= 1;
                }
                showGuidePosition(currentGuidePosition);
            }
        };
        view.setPrevListener(prevListener);

        View.OnClickListener stepCheckerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setStepAsChecked(currentGuidePosition);
            }
        };
        view.setStepCheckerListener(stepCheckerClickListener);

        View.OnClickListener guideTitleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isGuidesShowing = view.isGuidesShowing();
                boolean isHelpsShowing = view.isHelpsShowing();

                // This mirrors the help title listener: an overlapping expanded help block is
                // closed before the guides are toggled.
                if(!isGuidesShowing && isHelpsShowing && view.blockAreIntersected()) {
                    showOrHideHelps(false);
                }

                // When past the last step, a tap on an open guide block shows the completed view
                // instead of collapsing it.
                if((currentGuidePosition >= assistance.getGuideList().size()) && isGuidesShowing) {
                    showAllStepsComplete();
                } else {
                    showOrHideGuides(!isGuidesShowing);
                }

            }
        };
        view.setGuideTitleListener(guideTitleListener);
    }

    /**
     * Shows the step at the current position, or the completed view once the position has reached
     * the guide count. For example, with 3 steps, moving from 2 to 3 shows the completed view.
     */
    private void showNextStepIfNotLast() {
        if(currentGuidePosition < assistance.getGuideList().size()) {
            showGuidePosition(currentGuidePosition);
        } else {
            showAllStepsComplete();
        }
    }

    /**
     * Flips the check state of the step at the given position. It keeps the uid list, the guide
     * object, the view checkbox and the adapter rows in step. It also passes the whole model to
     * AssistanceModel.updateStoredModel.
     */
    private void setStepAsChecked(int position) {

        AssistanceModel.Guide currentStep = assistance.getGuideList().get(position);

        boolean newState = !currentStep.isChecked();

        if(newState) {
            storedCheckList.add(currentStep.getUid());
        } else {
            storedCheckList.remove(currentStep.getUid());
        }

        currentStep.setChecked(newState);

        view.setStepAsChecked(newState);

        AssistanceModel.updateStoredModel(assistance);

        allStepsAdapter.notifyDataSetChanged();
    }

    /**
     * Opening the guides refreshes the adapter with the current list. Closing them shows the
     * current step again in the collapsed block.
     */
    void showOrHideGuides(boolean showOrHide) {

        if(showOrHide) {

            if(allStepsAdapter != null) {
                allStepsAdapter.update(assistance.getGuideList());
            }

        } else {

            showGuidePosition(currentGuidePosition);
        }

        view.showOrHideGuides(showOrHide);
    }

    void showOrHideHelps(boolean showOrHide) {

        // The open or closed state of the help block is posted on the default EventBus as a HELPS
        // AssistanceEvent before the view changes, so subscribers elsewhere can react.
        EventBus.getDefault().post(new AssistanceEvent("HELPS", showOrHide));
        view.showOrHideHelps(showOrHide);
    }

    void showAllStepsComplete() {

        view.showAllStepsComplete();
    }

    void showGuidePosition(int position) {

        if(assistance == null || assistance.getGuideList() == null) return;

        // The raw position is stored before it is bounded below. An out-of-range value such as the
        // guide count stays in the field, so the completed state is kept, while step 0 is what
        // gets displayed.
        this.currentGuidePosition = position;

        List<AssistanceModel.Guide> guideList = assistance.getGuideList();

        if(position < 0 || position >= guideList.size()) {
            position = 0;
        }

        boolean isFirstStep = (position == 0);
        // With a single step, position 0 is both the first and the last step.
        boolean isLastStep = (position >= guideList.size() - 1);

        AssistanceModel.Guide guide = guideList.get(position);

        view.showGuidePosition(isFirstStep, isLastStep, guide);
    }

    private boolean helpsMayBeEnabled(AssistanceModel.Help help) {
        return help != null && help.getMessages()!=null && help.getMessages().size()>0;
    }

    private boolean guidesMayBeEnabled(List<AssistanceModel.Guide> guideList) {
        return guideList!=null && guideList.size()>0;
    }

    public boolean isHelpsShowing(){

        return view.isHelpsShowing();
    }

    /**
     * Counts steps that are not checked. When none remain, the position moves to the guide count
     * and the completed view is shown. An empty guide list has zero unchecked steps, so it also
     * ends here.
     */
    private void checkStatesAndShowComplete() {

        if(assistance == null || assistance.getGuideList() == null) return;
        List<AssistanceModel.Guide> guideList = assistance.getGuideList();

        int nonCheckedGuideCounter = 0;
        for (AssistanceModel.Guide guide : guideList) {

            if(guide.isNonChecked()) {
                nonCheckedGuideCounter++;
            }
        }

        if(nonCheckedGuideCounter == 0) {
            currentGuidePosition = guideList.size();
            showAllStepsComplete();
        }
    }
}
