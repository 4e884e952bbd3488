/*
 * Shows a full-screen certificate for a name, or an empty state when no name is given. The name
 * alone decides which of the two layout groups is visible; the certificate only supplies the cover
 * image. The layout is scaled by AutoScaler before its views are looked up, and the back image
 * dismisses the dialog.
 */
package com.alrivel.doweing.fragment.group;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.alrivel.doweing.R;
import com.alrivel.doweing.challenge.Certificate;
import com.alrivel.doweing.util.ImageLoaderManager;
import com.alrivel.doweing.widget.AutoScaler;

public class CertificateDialog extends Dialog {
    private AutoScaler screenScaler;
    private ImageView closeButton;
    private Group emptyGroup;
    private Group certificateGroup;
    private ImageView coverImage;
    private TextView nameText;
    /**
     * Initialized before the constructor body runs, so it is ready for displayItem below.
     */
    private ImageLoaderManager imageLoader = ImageLoaderManager.getInstance();

    public CertificateDialog(Context context, Certificate certificate, String name) {
        super(context, R.style.FullScreenDialogRightStyle);

        View content = LayoutInflater.from(context).inflate(R.layout.dialog_challenge_certificate, null);
        screenScaler = new AutoScaler(context, 1080, 1920, 0);
        screenScaler.scale(content);

        closeButton = content.findViewById(R.id.img_back);
        emptyGroup = content.findViewById(R.id.group_empty);
        certificateGroup = content.findViewById(R.id.group_certificate);
        coverImage = content.findViewById(R.id.img_cover);
        nameText = content.findViewById(R.id.txt_name);

        if (name != null) {
            // The empty group is hidden before the certificate group is shown, so the two never
            // appear together.
            emptyGroup.setVisibility(View.GONE);
            nameText.setText(name);
            // A non-null name with a null certificate, or one the loader cannot display, leaves a
            // transparent cover while the name still shows.
            if (certificate == null || !imageLoader.displayItem(certificate, coverImage)) {
                coverImage.setImageResource(R.color.transparent);
            }
            certificateGroup.setVisibility(View.VISIBLE);
        } else {
            certificateGroup.setVisibility(View.GONE);
            emptyGroup.setVisibility(View.VISIBLE);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setContentView(content);
    }
}
