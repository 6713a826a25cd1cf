/*
 * TabActivity base that runs a fixed order of set-up hooks in onCreate, plays matching enter and
 * exit animations, manages two progress dialogs itself, shows toasts through one shared Handler
 * and sends analytics events to MobclickAgent. The animation a page is entered with travels in the
 * ANIM_TYPE intent extra. Its exit animation is chosen from that value. The loading and task
 * dialogs are built on first show and cancelled directly. Every other dialog id goes through
 * showDialog.
 */
package ssyx.MiShang.model;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import ssyx.MiShang.R;
import ssyx.MiShang.common.SPHelper;
import ssyx.MiShang.common.ToastHandler;
import ssyx.MiShang.common.UMengEvent;
import ssyx.MiShang.mishang;

public abstract class BaseTabHostActivity extends TabActivity implements DialogIds, MSActivity,ToastHandler, UMengEvent
{

    protected ProgressDialog taskDialog;
    protected ProgressDialog loadingDialog;
    protected TabHost tabHost;
    /**
     * Holds the ordinal of the AnimType this page was started with; exitPendingAnim maps it to an
     * animation.
     */
    private int pending_anim_type = 1;/* 0 表示定义缩放效果，1表示从左到右动画，2表示从上到下动画 */
    protected TabWidget tabWidget;

    protected boolean renewProgressMsg;
    protected boolean renewTaskMsg;

    protected SPHelper spHelper;

    protected abstract void initTabs();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setContent must come before findViews and getTabHost, initToastHandler before any toast,
        // and initTabs after tabHost is set.
        setContent();
        getAnimType();
        initToastHandler();
        passData();
        findViews();        
        tabHost = getTabHost();
        initTabs();
        setListeners();
        init();
    }

    /**
     * 获取动画种类
     */
    private void getAnimType()
    {
        // Defaults to 1 because mStartActivity leaves the extra out for slide_ltr, whose ordinal
        // is 1, so missing and slide_ltr mean the same thing.
        pending_anim_type = getIntent().getIntExtra(ANIM_TYPE, 1);
    }

    protected void setBackButton(int view_id)
    {
        findViewById(view_id).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendLabelEvent("back");
                mfinish();
            }
        });
    }

    protected void initSPHelper()
    {
        spHelper = new SPHelper(getSharedPreferences("session", MODE_PRIVATE));
    }

    /**
     * Static and shared by all instances; the first activity creates it on the main thread, and
     * later activities reuse it.
     */
    protected static Handler toastHandler;

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back always finishes with the exit animation, and every key returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            mfinish();
        }
        return false;
    }

    @Override
    public mishang getMSApplication()
    {
        return (mishang) getApplication();
    }

    @Override
    public void mfinish()
    {
        finish();
        exitPendingAnim();
    }

    @Override
    public void mStartActivity(Intent intent)
    {
        mStartActivity(intent, AnimType.slide_ltr);
    }

    @Override
    public void mStartActivity(Intent intent, AnimType anim_type)
    {
        // slide_ltr is left out because the started page's default already means slide_ltr.
        if (anim_type != AnimType.slide_ltr)
        {
            intent.putExtra(ANIM_TYPE, anim_type.ordinal());
        }
        startActivity(intent);
        enterPendingAnim(anim_type);
    }

    @Override
    public void mStartActivityForResult(Intent intent, int requestCode)
    {
        // Pages started for a result use the zoom animation unless a caller passes another type.
        mStartActivityForResult(intent, requestCode, AnimType.zoom);
    }

    @Override
    public void mStartActivityForResult(Intent intent, int requestCode, AnimType anim_type)
    {
        if (anim_type != AnimType.slide_ltr)
        {
            intent.putExtra(ANIM_TYPE, anim_type.ordinal());
        }
        startActivityForResult(intent, requestCode);
        enterPendingAnim(anim_type);
    }

    @Override
    public void exitPendingAnim()
    {
        // Codes 0, 1 and 2 match the AnimType ordinals zoom, slide_ltr and slide_ttb, so each page
        // leaves with the animation family it entered with.
        if (pending_anim_type == 0)
        {
            overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        }
        else if (pending_anim_type == 1)
        {
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
        else if (pending_anim_type == 2)
        {
            overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
        }

    }

    @Override
    public void enterPendingAnim(AnimType type)
    {
        if (type == AnimType.slide_ltr)
        {
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
        else if (type == AnimType.zoom)
        {
            overridePendingTransition(R.anim.zoomin2, R.anim.zoomout2);
        }
        else if (type == AnimType.slide_ttb)
        {
            overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
        }
    }

    @Override
    public void mDismissDialog(int id)
    {
        // The two progress dialogs are cancelled only if they exist and are showing; any other id
        // goes to dismissDialog and must have been shown with showDialog first.
        if (id == LOADING_DIALOG)
        {
            if (loadingDialog != null && loadingDialog.isShowing())
            {
                loadingDialog.cancel();
            }
        }
        else if (id == TASK_DIALOG)
        {
            if (taskDialog != null && taskDialog.isShowing())
            {
                taskDialog.cancel();
            }
        }
        else
            dismissDialog(id);
    }

    /**
     * Hook called when a progress dialog is first built; returning true makes it run again before
     * every later show.
     */
    public boolean prepareProgressDialog(int id)
    {
        return false;
    }

    @Override
    public void setProgressDialogMessage(int id, String msg)
    {
        // Before the dialog is first built, the message is dropped.
        if (id == LOADING_DIALOG && loadingDialog != null)
            loadingDialog.setMessage(msg);
        else if (id == TASK_DIALOG && taskDialog != null)
        {
            taskDialog.setMessage(msg);
        }
    }

    @Override
    public void setProgressDialogMessage(int id, int resId)
    {
        setProgressDialogMessage(id, getString(resId));
    }

    @Override
    public void mShowDialog(int id)
    {
        if (id == LOADING_DIALOG)
        {
            if (loadingDialog == null)
            {
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.loading));
                loadingDialog.setCancelable(true);
                // The hook runs once the dialog exists, so a subclass can set its message, and its
                // result decides whether it runs again on later shows.
                renewProgressMsg = prepareProgressDialog(LOADING_DIALOG);
            }
            if (renewProgressMsg)
                prepareProgressDialog(LOADING_DIALOG);
            loadingDialog.show();
        }
        else if (id == TASK_DIALOG)
        {
            if (taskDialog == null)
            {
                taskDialog = new ProgressDialog(this);
                taskDialog.setMessage(getString(R.string.task));
                taskDialog.setCancelable(true);
                renewTaskMsg = prepareProgressDialog(TASK_DIALOG);
            }
            if (renewTaskMsg)
                prepareProgressDialog(TASK_DIALOG);
            taskDialog.show();
        }
        else
        {
            showDialog(id);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels both progress dialogs if they are showing when the page goes away.
        mDismissDialog(TASK_DIALOG);
        mDismissDialog(LOADING_DIALOG);

    }

    @Override
    public void initToastHandler()
    {
        // Created only once; later activities keep the first Handler.
        if (toastHandler == null)
        {
            toastHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    switch (msg.what)
                    {
                    case 0:
                        // what 0 carries a string resource id and what 1 carries text, matching
                        // the two showToast methods.
                        Toast.makeText(getApplicationContext(), (Integer) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            };
        }
    }

    @Override
    public void showToast(int msgId)
    {
        // Posting to the shared Handler means the toast is shown on the thread that created the
        // Handler, whichever thread calls this.
        toastHandler.sendMessage(toastHandler.obtainMessage(0, msgId));
    }

    @Override
    public void showToast(String msg)
    {
        toastHandler.sendMessage(toastHandler.obtainMessage(1, msg));
    }


    @Override
    public void sendDefaultEvent()
    {
        // The event is named after the concrete subclass, e.g. a subclass named X sends event "X".
        sendNormEvent(this.getClass().getSimpleName());
    }

    @Override
    public void sendNormEvent(String event)
    {
        MobclickAgent.onEvent(this, event);
    }

    @Override
    public void sendLabelEvent(String label)
    {
        // The event is the subclass's simple name, with the given label.
        sendLabelEvent(this.getClass() .getSimpleName(), label);
    }

    @Override
    public void sendLabelEvent(String event, String label)
    {
        MobclickAgent.onEvent(this, event, label);
    }

    @Override
    public void sendNormEvent(int eventId)
    {
        sendNormEvent(getString(eventId));
    }

    @Override
    public void sendLabelEvent(int labelId)
    {
        sendLabelEvent(getString(labelId));
    }

    @Override
    public void sendLabEvent(int eventId, int labelId)
    {
        sendLabelEvent(getString(eventId), getString(labelId));
    }

}
