/*
 * Binds a MessagesList to RecyclerView rows. Each row shows the date, the message rendered as
 * HTML, a background colour from its revised flag, and buttons chosen from its action string.
 * Binding an unread message marks it read in memory and sends a set_message_revised request. That
 * request's callback tints the row that holder_list holds for the returned position. Holders fill
 * the shared url_commander and mAuthentication fields when they are created, and onBindViewHolder
 * reads those fields, so binding depends on a holder having been created first. Button handlers
 * open a link, finish the host Activity with a result code, start another screen, or finish and
 * then start one.
 */
package cim.kinomuza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import java.util.Map;

public class MessageAdadpter extends RecyclerView.Adapter<MessageAdadpter.MyViewHolder> {
    public String tag = "test333";
    /**
     * May be null; getItemCount then reports zero rows.
     */
    public MessagesList messagesList;
    public Mycl_url_commander url_commander;
    public Mycl_authentication mAuthentication;
    private Context this_context;
    public float density;
    public float screenwidth;
    public int rating_row_width;
    public int name_Width_px;
    /**
     * Maps each position to the holder last bound there. A later bind at the same position
     * replaces the entry.
     */
    public Map<Integer, MessageAdadpter.MyViewHolder> holder_list;
    public MessageAdadpter(MessagesList messagesList, Context in_context, String in_u5code) {
        this.messagesList = messagesList;
        this.this_context = in_context;
        enableFooter(false);
        // Reads the display through the static MainActivity.mainActivity, which must be non-null
        // when the adapter is built. Density is taken from this_context instead.
        Display display = MainActivity.mainActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        density = this_context.getResources().getDisplayMetrics().density;

        // Example with widthPixels 1080 and density 3: screenwidth is 1080.5 and rating_row_width
        // is round(1080.5 - 96) = 985. name_Width_px is round(985 - 300) = 685.
        screenwidth = outMetrics.widthPixels + 0.5f;
        rating_row_width = Math.round(screenwidth - 32 * density);
        name_Width_px = Math.round(rating_row_width - 100 * density);

        holder_list = new ArrayMap<>();
    }
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_PROGRESSBAR = 0;

    private boolean isFooterEnabled = false;

    //is loading view type method
    public void enableFooter(boolean enableFooter) {
        // Only sets the flag and notifies nothing, so rows already shown keep their view type
        // until they are bound again.
        this.isFooterEnabled = enableFooter;
    }
    @Override
    public int getItemViewType(int position) {


        // The footer takes over the last existing position instead of adding a row. With 5
        // messages and the footer on, position 4 gets the progress layout and getItemCount stays
        // 5.
        return (isFooterEnabled && position == messagesList.size() - 1) ?
                VIEW_TYPE_PROGRESSBAR : VIEW_TYPE_ITEM;
    }
    /**
     * Declared as an inner class so that its constructor can write the adapter's fields.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public TextView dataText;
        public LinearLayout buttons_table_row;
        public LinearLayout messageLinearLayout;
        public MyViewHolder(View view) {
            super(view);
            messageText = view.findViewById(R.id.messageText);
            dataText = view.findViewById(R.id.dataText);
            buttons_table_row = view.findViewById(R.id.buttons_table_row);
            messageLinearLayout = view.findViewById(R.id.messageLinearLayout);
            // Every holder creation replaces the adapter-wide url_commander and mAuthentication
            // with new instances.
            url_commander = new Mycl_url_commander();
            mAuthentication = new Mycl_authentication(this_context);
        }
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        // Any type other than VIEW_TYPE_ITEM inflates progress_item, yet both layouts use this
        // same holder class.
        if (viewType == VIEW_TYPE_ITEM) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.message_list_row, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_item, parent, false);
        }
        return new MyViewHolder(itemView);
    }
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // The holder is stored before the type check, so footer holders are recorded as well.
        holder_list.put(position, holder);
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            if (position < messagesList.size()) {
                // Buttons are appended to buttons_table_row and never removed. Keeping the holder
                // out of recycling stops another message's bind from adding to this row.
                holder.setIsRecyclable(false);
                // MessagesList.get returns null for a missing key, and a null message leaves the
                // row unbound.
                Message message = messagesList.get(position);
                if (message != null) {
                    Log.d(tag, "message.get_revised() = " + message.get_revised());
                    // "1" gives a white background and "0" gives light grey. Any other value keeps
                    // the layout's own background.
                    if (message.get_revised().equals("1")) {
                        holder.messageLinearLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    } else if (message.get_revised().equals("0")) {
                        holder.messageLinearLayout.setBackgroundColor(Color.parseColor("#eeeeee"));
                    }
                    holder.dataText.setText(message.get_datetime());
                    // On API 24 and later the flagged overload with compact mode is used; older
                    // versions fall back to the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holder.messageText.setText(Html.fromHtml(message.get_message(), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        holder.messageText.setText(Html.fromHtml(message.get_message()));
                    }
                    String[] action = message.get_action().split("\\|");
                    if ((action[0] != null) && (action[0].equals("link"))
                            && (action.length > 1)) {
                        add_action_buttons_link(holder, position, action[1]);
                    } else if (message.get_action().equals("welcome_temp")) {
                        add_action_buttons_welcome_temp(holder, position);
                    } else if (message.get_action().equals("newtask_temp")) {
                        add_action_buttons_welcome_temp(holder, position);
                    } else if (message.get_action().equals("add_point")) {
                        add_action_buttons_add_point(holder, position);
                    } else if (message.get_action().equals("subscription_temp_expiring")) {
                        add_action_buttons_subscription_temp_expiring(holder, position);
                    } else if (message.get_action().equals("subscription_provided")) {
                        add_action_buttons_subscription_provided(holder, position);
                    } else if (message.get_action().equals("newtask")) {
                        add_action_buttons_subscription_provided(holder, position);}
                    // Any value other than "1", including "0", triggers the report. The flag is
                    // set in memory first, so binding the same row again does not send a second
                    // request.
                    if (!message.get_revised().equals("1")) {
                        messagesList.get(position).set_revised("1");
                        Callback_set_revised callback_set_revised = new Callback_set_revised();
                        Mycl_remoteRequests mycl_remoteRequests = new Mycl_remoteRequests(this_context, mAuthentication.u5code, callback_set_revised);
                        // The command is set_message_revised with the message id and the row
                        // position as parameters. The same u5code is passed again to execute.
                        mycl_remoteRequests.execute(url_commander.compose_url(mAuthentication.u5code, "set_message_revised",
                                "id:" + message.get_id(), "p:" + Integer.toString(position)), mAuthentication.u5code);
                    }
                }
            }
        }
    }
    public class Callback_set_revised implements Myin_callback_interface {
        public void callback(String... value) {
            Log.d(tag, "Mycl_remoteRequests end = " + value[0]);
            try {
                // value[0] is parsed as a position; for "3", the holder last bound at position 3
                // is tinted white. A non-numeric value, an empty array or a missing holder throws,
                // and the catch block silently discards it.
                int in_position = Integer.parseInt(value[0]);
                holder_list.get(in_position).messageLinearLayout.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#ffffff")));
            } catch (Exception e) {
            }
        }
    }
    public void getViewByPosition(int position) {
    }
    /**
     * Adds one button that opens in_flink through an ACTION_VIEW intent started from this_context.
     */
    public void add_action_buttons_link(MyViewHolder holder, int position, final String in_flink) {
        LinearLayout.LayoutParams row_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TypedValue outValue2 = new TypedValue();
        // Resolves the theme's selectableItemBackground so that the button gets the platform's
        // touch feedback instead of a filled button background.
        this_context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue2, true);

        // 10 dp in pixels; at density 3 this is 30.
        int button_padding = Math.round(10 * density);
        Button btn1 = new Button(this_context);
        btn1.setLayoutParams(row_params);
        btn1.setPadding(button_padding, button_padding, button_padding, button_padding);
        btn1.setText(this_context.getResources().getString(R.string.Btn_Go_Link));
        btn1.setTextColor(Color.parseColor("#333333"));
        btn1.setBackgroundResource(outValue2.resourceId);
        holder.buttons_table_row.addView(btn1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(in_flink));
                this_context.startActivity(intent);
            }
        });

    }
    /**
     * The first button finishes the host with result code 10. The second finishes it and starts
     * BuySubscription.
     */
    public void add_action_buttons_welcome_temp(MyViewHolder holder, int position) {
        LinearLayout.LayoutParams row_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TypedValue outValue2 = new TypedValue();
        this_context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue2, true);

        int button_padding = Math.round(10 * density);
        Button btn1 = new Button(this_context);
        btn1.setLayoutParams(row_params);
        btn1.setPadding(button_padding, button_padding, button_padding, button_padding);
        btn1.setText(this_context.getResources().getString(R.string.Btn_to_task));
        btn1.setTextColor(Color.parseColor("#333333"));
        btn1.setBackgroundResource(outValue2.resourceId);
        holder.buttons_table_row.addView(btn1);

        Button btn2 = new Button(this_context);
        btn2.setLayoutParams(row_params);
        btn2.setPadding(button_padding, button_padding, button_padding, button_padding);
        btn2.setText(this_context.getResources().getString(R.string.Btn_Buy_subscription));
        btn2.setTextColor(Color.parseColor("#333333"));
        btn2.setBackgroundResource(outValue2.resourceId);
        holder.buttons_table_row.addView(btn2);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The intent is built from the Facebook SDK's application context. this_context is
                // cast to Activity, so these clicks need the adapter to have been built with an
                // Activity context, or the cast throws.
                Context applicationContext = FacebookSdk.getApplicationContext();
                final Intent start_main_intent = new Intent(applicationContext, MessagesActivity.class);
                ((Activity) this_context).setResult(10, start_main_intent);
                ((Activity) this_context).finish();

            }
        });
        // finish() only schedules the close, so startActivity on the finishing Activity still
        // launches the next screen.
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(tag, "btn2.setOnClickListener");
                ((Activity) this_context).finish();
                Context applicationContext = FacebookSdk.getApplicationContext();
                Intent submitNewTask_intent = new Intent(applicationContext, BuySubscription.class);
                this_context.startActivity(submitNewTask_intent);
            }
        });
    }
    /**
     * Unlike welcome_temp, the first button returns result code 11. The second opens
     * SearchActivity and leaves the host open.
     */
    public void add_action_buttons_add_point(MyViewHolder holder, int position) {
        LinearLayout.LayoutParams row_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TypedValue outValue2 = new TypedValue();
        this_context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue2, true);

        int button_padding = Math.round(10 * density);
        Button btn1 = new Button(this_context);
        btn1.setLayoutParams(row_params);
        btn1.setPadding(button_padding, button_padding, button_padding, button_padding);
        btn1.setText(this_context.getResources().getString(R.string.Btn_to_task));
        btn1.setTextColor(Color.parseColor("#333333"));
        btn1.setBackgroundResource(outValue2.resourceId);
        holder.buttons_table_row.addView(btn1);

        Button btn2 = new Button(this_context);
        btn2.setLayoutParams(row_params);
        btn2.setPadding(button_padding, button_padding, button_padding, button_padding);
        btn2.setText(this_context.getResources().getString(R.string.User_bals));
        btn2.setTextColor(Color.parseColor("#333333"));
        btn2.setBackgroundResource(outValue2.resourceId);
        holder.buttons_table_row.addView(btn2);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Context applicationContext = FacebookSdk.getApplicationContext();
                final Intent start_main_intent = new Intent(applicationContext, MessagesActivity.class);
                ((Activity) this_context).setResult(11, start_main_intent);
                ((Activity) this_context).finish();

            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Context applicationContext = FacebookSdk.getApplicationContext();
                Intent submitNewTask_intent = new Intent(applicationContext, SearchActivity.class);
                this_context.startActivity(submitNewTask_intent);
            }
        });
    }
    /**
     * A single button with the same behaviour as the second button of the welcome_temp set.
     */
    public void add_action_buttons_subscription_temp_expiring(MyViewHolder holder, int position) {
        LinearLayout.LayoutParams row_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TypedValue outValue2 = new TypedValue();
        this_context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue2, true);

        int button_padding = Math.round(10 * density);
        Button btn1 = new Button(this_context);
        btn1.setLayoutParams(row_params);
        btn1.setPadding(button_padding, button_padding, button_padding, button_padding);
        btn1.setText(this_context.getResources().getString(R.string.Btn_Buy_subscription));
        btn1.setTextColor(Color.parseColor("#333333"));
        btn1.setBackgroundResource(outValue2.resourceId);
        holder.buttons_table_row.addView(btn1);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(tag, "btn2.setOnClickListener");
                ((Activity) this_context).finish();
                Context applicationContext = FacebookSdk.getApplicationContext();
                Intent submitNewTask_intent = new Intent(applicationContext, BuySubscription.class);
                this_context.startActivity(submitNewTask_intent);
            }
        });
    }
    /**
     * A single button that finishes the host with result code 10, the same as the first
     * welcome_temp button.
     */
    public void add_action_buttons_subscription_provided(MyViewHolder holder, int position) {
        LinearLayout.LayoutParams row_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TypedValue outValue2 = new TypedValue();
        this_context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue2, true);

        int button_padding = Math.round(10 * density);
        Button btn1 = new Button(this_context);
        btn1.setLayoutParams(row_params);
        btn1.setPadding(button_padding, button_padding, button_padding, button_padding);
        btn1.setText(this_context.getResources().getString(R.string.Btn_to_task));
        btn1.setTextColor(Color.parseColor("#333333"));
        btn1.setBackgroundResource(outValue2.resourceId);
        holder.buttons_table_row.addView(btn1);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Context applicationContext = FacebookSdk.getApplicationContext();
                final Intent start_main_intent = new Intent(applicationContext, MessagesActivity.class);
                ((Activity) this_context).setResult(10, start_main_intent);
                ((Activity) this_context).finish();

            }
        });
    }
    @Override
    public int getItemCount() {
        // Guards the null list passed in when the message page is absent.
        if (messagesList == null) return 0;
        return messagesList.size();
    }
}
