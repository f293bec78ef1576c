package com.dalvevia.Radyab5.Library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevia.Radyab5.R;

import java.util.ArrayList;

/**
 * Dialog from dialog_layout: a title, a message, an optional number field (the price), an
 * optional list of stations and up to three buttons. It is made by {@link Builder}. A button
 * click only calls its listener; whether the dialog closes is up to that listener.
 */
public class CustomDialog extends Dialog {

    private EditText edit;

    private CustomDialog(Context context) {
        super(context);
    }

    /**
     * The text typed in the price field; empty when the field is not shown.
     */
    public String getEdit() {
        return edit == null ? "" : edit.getText().toString();
    }

    /**
     * Collects the dialog's parts; every setter returns the builder so calls can be chained.
     */
    public static class Builder {
        private final Context context;
        private String title, message;
        private Integer titleColor;
        private String positiveText, negativeText, thirdText;
        private DialogInterface.OnClickListener positiveListener, negativeListener, thirdListener;
        private boolean showEdit, showScroll;
        private ArrayList<Istgah> scrollMessage;
        private MyListSelect listSelect;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * @param color a colour value (not a resource id)
         */
        public Builder setTitleColor(int color) {
            this.titleColor = color;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setThirdButton(String text, DialogInterface.OnClickListener listener) {
            this.thirdText = text;
            this.thirdListener = listener;
            return this;
        }

        /**
         * @param showEdit   shows the price field
         * @param showScroll shows the list set by setScrollMessage
         */
        public Builder setShowEditScroll(boolean showEdit, boolean showScroll) {
            this.showEdit = showEdit;
            this.showScroll = showScroll;
            return this;
        }

        public Builder setScrollMessage(ArrayList<Istgah> scrollMessage) {
            this.scrollMessage = scrollMessage;
            return this;
        }

        /**
         * A tapped row is handed to listSelect, then the dialog is dismissed.
         */
        public Builder setListSelect(MyListSelect listSelect) {
            this.listSelect = listSelect;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_layout, null);
            dialog.setContentView(layout);

            TextView txtTitle = (TextView) layout.findViewById(R.id.title);
            showText(txtTitle, title);
            if (titleColor != null) {
                txtTitle.setTextColor(titleColor.intValue());
            }
            showText((TextView) layout.findViewById(R.id.message), message);

            dialog.edit = (EditText) layout.findViewById(R.id.edit1);
            dialog.edit.setVisibility(showEdit ? View.VISIBLE : View.GONE);

            ListView list = (ListView) layout.findViewById(R.id.scroll_message);
            list.setVisibility(showScroll ? View.VISIBLE : View.GONE);
            if (scrollMessage != null) {
                list.setAdapter(new IstgahAdapter(context, R.layout.row_message_layout, scrollMessage));
            }
            if (listSelect != null) {
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        listSelect.selectItem((Istgah) parent.getItemAtPosition(position));
                        dialog.dismiss();
                    }
                });
            }

            setButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveText,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeText,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);
            setButton(dialog, (Button) layout.findViewById(R.id.thirdButton), thirdText,
                    thirdListener, DialogInterface.BUTTON_NEUTRAL);
            return dialog;
        }

        private static void showText(TextView view, String text) {
            if (text == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(text);
            }
        }

        /**
         * A button without text is hidden; a click is passed on with its DialogInterface.BUTTON_* value.
         */
        private static void setButton(final CustomDialog dialog, Button button, String text,
                                      final DialogInterface.OnClickListener listener, final int which) {
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
