package jp.r246.twicca.base.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.r246.twicca.R;

/**
 * ステータス表示ダイアログのボタン(アイコン・テキスト・「その他」)
 * 
 * The button itself takes the main click and long click (View.OnClickListener /
 * View.OnLongClickListener, with this view and its id); the "more" part at the right end reports
 * to OnClickMoreListener / OnLongClickMoreListener. Its child views are built in code; in a layout
 * it takes android:src and android:text.
 */
public class MoreButton extends LinearLayout {
    /** 「その他」のクリック */
    public interface OnClickMoreListener {
        void onMoreClick();
    }

    /** 「その他」のロングクリック */
    public interface OnLongClickMoreListener {
        boolean onMoreLongClick();
    }

    /** アイコン */
    private ImageView mainImage;
    /** テキスト */
    private TextView text;
    /** その他 */
    private ImageView more;
    private OnClickMoreListener onClickMoreListener;
    private OnLongClickMoreListener onLongClickMoreListener;

    public MoreButton(Context context) {
        super(context);
        this.init(context);
    }

    public MoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
        // android.R.attr.src < android.R.attr.text: obtainStyledAttributes needs them in this order
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.src, android.R.attr.text });
        Drawable d = a.getDrawable(0);
        if (d != null) {
            this.setMainImageDrawable(d);
        }
        CharSequence t = a.getText(1);
        if (t != null) {
            this.setText(t);
        }
        a.recycle();
    }

    private void init(Context context) {
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        if (this.getBackground() == null) {
            this.setBackgroundResource(R.drawable.bg_radio);
        }
        this.setClickable(true);
        this.setLongClickable(true);
        this.setFocusable(true);

        this.mainImage = new ImageView(context);
        this.addView(this.mainImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        this.text = new TextView(context);
        this.text.setSingleLine();
        this.text.setEllipsize(TextUtils.TruncateAt.END);
        this.text.setGravity(Gravity.CENTER_VERTICAL);
        this.addView(this.text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        this.more = new ImageView(context);
        this.more.setImageResource(R.drawable.ic_menu_more);
        this.more.setBackgroundResource(R.drawable.bg_radio);
        this.more.setClickable(true);
        this.more.setLongClickable(true);
        this.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MoreButton.this.onClickMoreListener != null) {
                    MoreButton.this.onClickMoreListener.onMoreClick();
                }
            }
        });
        this.more.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (MoreButton.this.onLongClickMoreListener != null) {
                    return MoreButton.this.onLongClickMoreListener.onMoreLongClick();
                }
                return false;
            }
        });
        this.addView(this.more, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.FILL_PARENT));
    }

    public void setText(CharSequence text) {
        this.text.setText(text);
    }

    public void setMainImageDrawable(Drawable drawable) {
        this.mainImage.setImageDrawable(drawable);
    }

    public void setMainImageResource(int resId) {
        this.mainImage.setImageResource(resId);
    }

    public void setOnClickMoreListener(OnClickMoreListener listener) {
        this.onClickMoreListener = listener;
    }

    public void setOnLongClickMoreListener(OnLongClickMoreListener listener) {
        this.onLongClickMoreListener = listener;
    }
}
