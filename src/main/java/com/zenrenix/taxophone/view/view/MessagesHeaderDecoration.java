package com.zenrenix.taxophone.view.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;

import adapters.MessagesAdapter;

/**
 * Date headers of the chat: a header above the first message of each day, and the header of the
 * topmost day kept at the top of the list while its messages scroll under it.
 */
public class MessagesHeaderDecoration extends RecyclerView.ItemDecoration {

    private final MessagesAdapter adapter;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private final RectF pill = new RectF();
    private int headerHeight;
    private int padding;

    public MessagesHeaderDecoration(MessagesAdapter adapter) {
        this.adapter = adapter;
    }

    private void init(RecyclerView parent) {
        if (headerHeight > 0) {
            return;
        }
        Resources resources = parent.getResources();
        headerHeight = resources.getDimensionPixelSize(R.dimen.chat_header_height);
        padding = resources.getDimensionPixelSize(R.dimen.small_margin);
        textPaint.setTextSize(resources.getDimension(R.dimen.chat_header_text_size));
        textPaint.setColor(ContextCompat.getColor(parent.getContext(), R.color.chat_header_text_color));
        textPaint.setTextAlign(Paint.Align.CENTER);
        backgroundPaint.setColor(ContextCompat.getColor(parent.getContext(), R.color.chat_header_background));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        init(parent);
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && adapter.hasHeader(position)) {
            outRect.top = headerHeight;
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        init(parent);
        int count = parent.getChildCount();
        if (count == 0) {
            return;
        }

        // Headers above the first message of each day
        int nextHeaderTop = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && adapter.hasHeader(position)) {
                int top = child.getTop() - headerHeight;
                if (top > 0 && nextHeaderTop == Integer.MAX_VALUE) {
                    nextHeaderTop = top;
                }
                drawHeader(canvas, parent, top, adapter.getHeaderText(position));
            }
        }

        // The topmost day's header stays on top, pushed up by the next day's header
        int firstPosition = parent.getChildAdapterPosition(parent.getChildAt(0));
        String sticky = firstPosition != RecyclerView.NO_POSITION
                ? adapter.getHeaderText(firstPosition) : null;
        boolean ownHeaderShown = firstPosition != RecyclerView.NO_POSITION
                && adapter.hasHeader(firstPosition)
                && parent.getChildAt(0).getTop() - headerHeight >= 0;
        if (sticky != null && !ownHeaderShown) {
            int top = Math.min(0, nextHeaderTop - headerHeight);
            drawHeader(canvas, parent, top, sticky);
        }
    }

    private void drawHeader(Canvas canvas, RecyclerView parent, int top, String text) {
        if (text == null) {
            return;
        }
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        float centerX = parent.getWidth() / 2f;
        float centerY = top + headerHeight / 2f;
        float halfWidth = textBounds.width() / 2f + padding * 2;
        float halfHeight = textBounds.height() / 2f + padding;
        pill.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
        canvas.drawRoundRect(pill, halfHeight, halfHeight, backgroundPaint);
        canvas.drawText(text, centerX, centerY - textBounds.exactCenterY(), textPaint);
    }
}
