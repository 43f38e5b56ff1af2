/*
 * Base for dialogs that report a chosen value back to listeners through GenericCommunicator.
 * Listeners come from addCommunicator or, on attach, from the host, and subclasses call
 * triggerAllInterfaces to hand the same object to each one.
 */
package uk.co.gardaza.btlescan.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import uk.co.gardaza.btlescan.Interfaces.GenericCommunicator;

public abstract class DialogFragmentBase extends DialogFragment implements View.OnClickListener{

    /**
     * Kept in insertion order and not deduplicated, so a listener added twice is called twice.
     */
    protected final List<GenericCommunicator> genericCommunicators = new ArrayList<>();

    public void addCommunicator(GenericCommunicator communicator) {
        genericCommunicators.add(communicator);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A parent fragment that implements the interface takes precedence, and the activity
            // is added only when it does not, so each attach adds at most one host.
            if (getParentFragment() != null && getParentFragment() instanceof GenericCommunicator) {
                genericCommunicators.add((GenericCommunicator) getParentFragment());
            } else if (activity instanceof GenericCommunicator) {
                genericCommunicators.add((GenericCommunicator) activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected <T> void triggerAllInterfaces(T object){
        for (GenericCommunicator genericCommunicator : genericCommunicators) {
            if (genericCommunicator == null) {
                genericCommunicators.remove(genericCommunicator);
            } else {
                genericCommunicator.onCommunicate(object);
            }
        }
    }



}
