package com.sydarex.emoji.keyboard.theme.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydarex.emoji.keyboard.theme.R;

/**
 * Offers a companion app: an image, a title, a description, an install button and a cancel
 * button. Cancel reports the dialog type, which is the content type the dialog was prepared with.
 */
public class ConfirmDialog extends Dialog {

    public interface ConfirmDialogListener {
        void onInstall();

        void onDialogAction(int dialogType);
    }

    private final ImageView image;
    private final TextView title;
    private final TextView description;
    private final Button cancel;
    private int contentType;
    private String targetPackage;
    private ConfirmDialogListener listener;

    public ConfirmDialog(Context context, String titleText, String descriptionText, String cancelText, int imageResId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog);
        image = (ImageView) findViewById(R.id.confirm_dialog_image);
        title = (TextView) findViewById(R.id.confirm_dialog_title);
        description = (TextView) findViewById(R.id.confirm_dialog_description);
        cancel = (Button) findViewById(R.id.confirm_dialog_cancel);
        setTitleText(titleText);
        setDescription(descriptionText);
        setCancelText(cancelText);
        setImageResource(imageResId);

        findViewById(R.id.confirm_dialog_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onInstall();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDialogAction(getDialogType());
                }
            }
        });
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    public void setDescription(String text) {
        description.setText(text);
    }

    public void setCancelText(String text) {
        cancel.setText(text);
    }

    public void setImageResource(int resId) {
        image.setImageResource(resId);
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getDialogType() {
        return contentType;
    }

    public void setTargetPackage(String packageName) {
        targetPackage = packageName;
    }

    public String getTargetPackage() {
        return targetPackage;
    }

    public void setConfirmDialogListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }
}
