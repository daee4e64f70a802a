/*
 * View binding for the subscription_layout screen. inflate builds the layout, and bind looks up
 * each required child by id and stores them in final fields. The lookups run in a fixed order, and
 * the first view not found stops binding with a NullPointerException that names it. So a binding
 * object exists only when every view was found. The background field is the root LinearLayout
 * itself rather than a looked-up child.
 */
package com.veldevo.googleplaylib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veldevo.googleplaylib.R;

public final class SubscriptionLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView appIcon;

  /**
   * Same object as rootView, taken from the root cast in bind, so both names refer to one view.
   */
  @NonNull
  public final LinearLayout background;

  @NonNull
  public final LinearLayout benefitRuleLayer;

  @NonNull
  public final TextView benefitText;

  @NonNull
  public final TextView benefitTitle;

  @NonNull
  public final Button buyButton;

  @NonNull
  public final FrameLayout buyButtonLayter;

  @NonNull
  public final LinearLayout buyLayer;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final TextView cautionText;

  @NonNull
  public final ImageView dialogBg;

  @NonNull
  public final ImageButton dialogClose;

  @NonNull
  public final LinearLayout line;

  @NonNull
  public final TextView monthlyPrice;

  @NonNull
  public final TextView primeText;

  @NonNull
  public final Button privacyPolicyButton;

  @NonNull
  public final LinearLayout rulePolicyLayer;

  @NonNull
  public final Button termOfUseButton;

  /**
   * Private, so instances come only from bind after every lookup succeeded; the argument order
   * must match the call at the end of bind.
   */
  private SubscriptionLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView appIcon,
      @NonNull LinearLayout background, @NonNull LinearLayout benefitRuleLayer,
      @NonNull TextView benefitText, @NonNull TextView benefitTitle, @NonNull Button buyButton,
      @NonNull FrameLayout buyButtonLayter, @NonNull LinearLayout buyLayer,
      @NonNull Button cancelButton, @NonNull TextView cautionText, @NonNull ImageView dialogBg,
      @NonNull ImageButton dialogClose, @NonNull LinearLayout line, @NonNull TextView monthlyPrice,
      @NonNull TextView primeText, @NonNull Button privacyPolicyButton,
      @NonNull LinearLayout rulePolicyLayer, @NonNull Button termOfUseButton) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.background = background;
    this.benefitRuleLayer = benefitRuleLayer;
    this.benefitText = benefitText;
    this.benefitTitle = benefitTitle;
    this.buyButton = buyButton;
    this.buyButtonLayter = buyButtonLayter;
    this.buyLayer = buyLayer;
    this.cancelButton = cancelButton;
    this.cautionText = cautionText;
    this.dialogBg = dialogBg;
    this.dialogClose = dialogClose;
    this.line = line;
    this.monthlyPrice = monthlyPrice;
    this.primeText = primeText;
    this.privacyPolicyButton = privacyPolicyButton;
    this.rulePolicyLayer = rulePolicyLayer;
    this.termOfUseButton = termOfUseButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's own layout width and height attributes are not applied until it is
   * placed in a container.
   */
  @NonNull
  public static SubscriptionLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubscriptionLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false and the view is added below only when asked; passing a null
    // parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.subscription_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubscriptionLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Each step sets id before its lookup, so after a break id still holds the id that was not
      // found; e.g. if benefit_text is absent, the error names it and the later lookups are
      // skipped.
      id = R.id.app_icon;
      // findChildViewById is generic, so this assignment casts the result; a view with this id but
      // another class throws ClassCastException instead of the missing-view error.
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      // No lookup or null check here: the background is the root, and this cast, like the one in
      // the return, throws ClassCastException if the layout root is not a LinearLayout.
      LinearLayout background = (LinearLayout) rootView;

      id = R.id.benefit_rule_layer;
      LinearLayout benefitRuleLayer = ViewBindings.findChildViewById(rootView, id);
      if (benefitRuleLayer == null) {
        break missingId;
      }

      id = R.id.benefit_text;
      TextView benefitText = ViewBindings.findChildViewById(rootView, id);
      if (benefitText == null) {
        break missingId;
      }

      id = R.id.benefit_title;
      TextView benefitTitle = ViewBindings.findChildViewById(rootView, id);
      if (benefitTitle == null) {
        break missingId;
      }

      id = R.id.buy_button;
      Button buyButton = ViewBindings.findChildViewById(rootView, id);
      if (buyButton == null) {
        break missingId;
      }

      id = R.id.buy_button_layter;
      FrameLayout buyButtonLayter = ViewBindings.findChildViewById(rootView, id);
      if (buyButtonLayter == null) {
        break missingId;
      }

      id = R.id.buy_layer;
      LinearLayout buyLayer = ViewBindings.findChildViewById(rootView, id);
      if (buyLayer == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.cautionText;
      TextView cautionText = ViewBindings.findChildViewById(rootView, id);
      if (cautionText == null) {
        break missingId;
      }

      id = R.id.dialog_bg;
      ImageView dialogBg = ViewBindings.findChildViewById(rootView, id);
      if (dialogBg == null) {
        break missingId;
      }

      id = R.id.dialog_close;
      ImageButton dialogClose = ViewBindings.findChildViewById(rootView, id);
      if (dialogClose == null) {
        break missingId;
      }

      id = R.id.line;
      LinearLayout line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.monthly_price;
      TextView monthlyPrice = ViewBindings.findChildViewById(rootView, id);
      if (monthlyPrice == null) {
        break missingId;
      }

      id = R.id.prime_text;
      TextView primeText = ViewBindings.findChildViewById(rootView, id);
      if (primeText == null) {
        break missingId;
      }

      id = R.id.privacy_policy_button;
      Button privacyPolicyButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyButton == null) {
        break missingId;
      }

      id = R.id.rule_policy_layer;
      LinearLayout rulePolicyLayer = ViewBindings.findChildViewById(rootView, id);
      if (rulePolicyLayer == null) {
        break missingId;
      }

      id = R.id.term_of_use_button;
      Button termOfUseButton = ViewBindings.findChildViewById(rootView, id);
      if (termOfUseButton == null) {
        break missingId;
      }

      // Reached only when all 17 lookups returned a view; rootView is passed twice, once as the
      // root and once as background.
      return new SubscriptionLayoutBinding((LinearLayout) rootView, appIcon, background,
          benefitRuleLayer, benefitText, benefitTitle, buyButton, buyButtonLayter, buyLayer,
          cancelButton, cautionText, dialogBg, dialogClose, line, monthlyPrice, primeText,
          privacyPolicyButton, rulePolicyLayer, termOfUseButton);
    }
    // getResourceName gives the full name of the id, with its package, type and entry, so the
    // message identifies the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
