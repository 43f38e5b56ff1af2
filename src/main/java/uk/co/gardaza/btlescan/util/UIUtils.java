/*
 * Builds and shows the app's AlertDialogs, sizes list views so every row fits, and plays a short
 * success-or-error image animation over an activity. The two createDialog overloads return
 * builders that are not yet shown. The caution and simple dialog helpers show them and then pass
 * them to ColorDialogButtons, which works only once the dialog is on screen. The animation helper
 * builds its views up front and returns a Runnable, so the caller decides when the overlay is
 * added and started.
 */
package uk.co.gardaza.btlescan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import uk.co.gardaza.btlescan.Entities.MyDevices;
import uk.co.gardaza.btlescan.R;

public class UIUtils {
    /**
     * Builds the dialog from string resource ids but does not show it. A 0 id leaves out that
     * message or button, so a single-button dialog is possible. The returned builder can still
     * take a title or icon before show(). A null Runnable still gives a button that closes the
     * dialog, because the listener returns early instead of calling run().
     */
    public static AlertDialog.Builder createDialog(Context context, int messageId, int positiveButtonId, int negativeButtonId, final Runnable positiveFunc, final Runnable negativeFunc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (messageId != 0) {
            builder.setMessage(context.getString(messageId));
        }
        if (positiveButtonId != 0) {
            builder.setPositiveButton(context.getString(positiveButtonId), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (positiveFunc == null) return;

                    positiveFunc.run();
                }
            });
        }
        if (negativeButtonId != 0) {
            builder.setNegativeButton(context.getString(negativeButtonId), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (negativeFunc == null) return;

                    negativeFunc.run();
                }
            });
        }
        return builder;
    }

    /**
     * show() has to come before ColorDialogButtons. AlertDialog creates its buttons only when it
     * is shown, so getButton has nothing to recolor before that.
     */
    public static AlertDialog createCautionDialog(Context context, int messageId, int positiveButtonId, int negativeButtonId, final Runnable positiveFunc, final Runnable negativeFunc) {

        AlertDialog alert = createDialog(context, messageId, positiveButtonId, negativeButtonId, positiveFunc, negativeFunc)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(android.R.string.dialog_alert_title)
                .show();
        ColorDialogButtons(alert);
        return alert;
    }

    /**
     * Same as the id-based overload, except that a null text, not a 0 id, leaves the message or
     * button out.
     */
    public static AlertDialog.Builder createDialog(Context context, String message, String positiveButtonText, String negativeButtonText, final Runnable positiveFunc, final Runnable negativeFunc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (message != null) {
            builder.setMessage(message);
        }
        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (positiveFunc == null) return;

                    positiveFunc.run();
                }
            });
        }
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (negativeFunc == null) return;

                    negativeFunc.run();
                }
            });
        }
        return builder;
    }

    /**
     * Not cancelable, so back presses and outside touches don't close it; only OK does, by
     * dismissing it. The icon is set only for a positive resource id, so 0 means no icon.
     */
    public static AlertDialog createSimpleDialog(Context context, String titleText, String message, int resIdImage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(titleText).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });
        if (resIdImage > 0)
            builder.setIcon(resIdImage);
        AlertDialog alert = builder.show();
        ColorDialogButtons(alert);
        return alert;
    }

    /**
     * Resource-id version of the string overload above, with the same non-cancelable OK button and
     * the same icon rule.
     */
    public static AlertDialog createSimpleDialog(Activity activity, int titleResId, int messageResId, int resIdImage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(titleResId).setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                });
        if (resIdImage > 0)
            builder.setIcon(resIdImage);
        AlertDialog alert = builder.show();
        ColorDialogButtons(alert);
        return alert;
    }

    /**
     * The dialog is not returned, so the caller can't dismiss it in code; only the user's OK
     * closes it.
     */
    public static void createNoNetDialog(Activity activity) {
        createSimpleDialog(activity, android.R.string.dialog_alert_title, R.string.net_offline, android.R.drawable.ic_dialog_alert);
    }

    /**
     * Must run on a dialog that has already been shown, since both buttons are looked up with
     * getButton.
     */
    public static void ColorDialogButtons(AlertDialog alert) {
        //get the positive button
        Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        //change the text color
        positiveButton.setTextColor(alert.getContext().getResources().getColor(R.color.ber_blue8));

        //get the negative button
        Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        //change the text color
        negativeButton.setTextColor(alert.getContext().getResources().getColor(R.color.ber_blue8));
    }

    /**
     * Sets the list's height to the sum of all its rows, so it can sit inside a scrolling parent.
     * Each row is built fresh with getView(i, null, ...), measured at most as wide as the list
     * with no height limit, and the divider height is added once per gap. Example: three 40px rows
     * with a 2px divider give 120 + 2 * 2 = 124.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter there are no rows to measure, so the current height is kept.
        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, null, listView);

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }


    /**
     * Each row is built and bound from the adapter, as the ListView form does, so rows not yet
     * attached count too. A fixed 2px is added per gap instead of a divider height.
     * Example: three 40px rows give 120 + 2 * 2 = 124.
     */
    public static void setListViewHeightBasedOnChildren(RecyclerView listView) {
        RecyclerView.Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = listAdapter.createViewHolder(listView, listAdapter.getItemViewType(i));
            listAdapter.bindViewHolder(holder, i);
            view = holder.itemView;

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (2 * (listAdapter.getItemCount() - 1));

        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * The overlay is a 150x150 pixel centered frame holding the success image when isGood is true
     * and the error image otherwise. Loading the animation and building the views here lets the
     * caller post the returned Runnable later on the UI thread without further setup.
     */
    public static Runnable moveInStatOperation(final Activity activity, boolean isGood) {
        //The animation starts when the returned Runnable is run
        final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.move_in_anim);

        final ImageView ImageViewAnimatedChild = new ImageView(activity);

        final FrameLayout frameLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(150, 150, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ViewGroup.LayoutParams imageParms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayout.setLayoutParams(params);
        ImageViewAnimatedChild.setLayoutParams(imageParms);
        // setElevation exists only from API 21 on, so older versions draw the overlay without a
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            frameLayout.setElevation(5);
        if (isGood) ImageViewAnimatedChild.setImageResource(R.drawable.success);
        else
            ImageViewAnimatedChild.setImageResource(R.drawable.error);
        frameLayout.addView(ImageViewAnimatedChild);
        // The animation runs on the image, but when it ends the whole frame is hidden and removed
        // from its parent, so the overlay doesn't stay above the activity.
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation a) {
                frameLayout.clearAnimation();
                frameLayout.setVisibility(View.GONE);
                frameLayout.destroyDrawingCache();
                ((ViewGroup) frameLayout.getParent()).removeView(frameLayout);

            }

            public void onAnimationRepeat(Animation a) {

            }

            public void onAnimationStart(Animation a) {

            }
        });
        // Each run adds the same frame to the decor root. A view can't be added while it still has
        // a parent, so run it again only after the previous animation has ended and removed the
        // frame.
        return new Runnable() {
            @Override
            public void run() {
                // shown again, as the previous animation's end hid it
                frameLayout.setVisibility(View.VISIBLE);
                ((ViewGroup) activity.getWindow().getDecorView().getRootView()).addView(frameLayout);
                ImageViewAnimatedChild.startAnimation(animation);
            }
        };
    }

    /**
     * Shown at once. Yes removes the entry with this address through MyDevices.getInstance() and
     * logs the address; No only closes the dialog. Unlike the other dialogs, its buttons are not
     * recolored.
     */
    public static AlertDialog createDeleteDialog(Context context, final String address )
    {
        AlertDialog.Builder b=  new AlertDialog.Builder(context);
        b.setMessage(context.getString(R.string.wanna_forget))
                .setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyDevices.getInstance().removeDevice(address);
                        Log.e("forget ", address);
                    }
                }).
                setNegativeButton(context.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
       return b.show();
    }
}
