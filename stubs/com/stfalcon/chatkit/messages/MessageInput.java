// Stand-in for the ChatKit library (com.stfalcon.chatkit), which no registry serves: only what the app calls.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The bar under the conversation: attachment button, text field, voice button and send button,
 * built in code. A text that the input listener accepts (returns true) is cleared.
 */
public class MessageInput extends LinearLayout {

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    public interface VoiceMessageListener {
        void onVoiceMessage();
    }

    private final EditText messageInput;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;
    private VoiceMessageListener voiceMessageListener;

    /**
     * The AttributeSet only reaches LinearLayout: none of ChatKit's styling attributes are read,
     * and the attachment button is always shown, whereas ChatKit's MessageInput hides it unless
     * showAttachmentButton is set.
     */
    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button attachmentButton = button("Photo", "Attach a photo");
        attachmentButton.setOnClickListener(view -> {
            if (attachmentsListener != null) attachmentsListener.onAddAttachments();
        });

        messageInput = new EditText(context);
        messageInput.setHint("Type a message");
        messageInput.setContentDescription("Message");
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageInput.setMaxLines(4);

        Button voiceButton = button("Voice", "Record a voice message");
        voiceButton.setOnClickListener(view -> {
            if (voiceMessageListener != null) voiceMessageListener.onVoiceMessage();
        });

        Button sendButton = button("Send", "Send");
        sendButton.setOnClickListener(view -> submit());

        addView(attachmentButton);
        addView(messageInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(voiceButton);
        addView(sendButton);
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
    }

    public void setVoiceMessageListener(VoiceMessageListener voiceMessageListener) {
        this.voiceMessageListener = voiceMessageListener;
    }

    private void submit() {
        String text = messageInput.getText().toString();
        if (text.trim().isEmpty() || inputListener == null) return;
        if (inputListener.onSubmit(text)) messageInput.setText("");
    }

    private Button button(String label, String description) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setContentDescription(description);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        return button;
    }
}
