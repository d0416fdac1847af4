/*
 * Gives typed, final access to the widgets of the activity_course_landing_page layout, so callers
 * reach each widget through a field instead of their own findViewById calls. inflate builds the
 * view tree from that layout and passes its root to bind. bind looks up every required id under
 * that root in a fixed order. It stops at the first id it cannot find and throws a
 * NullPointerException naming that id; otherwise it hands all the found views to the private
 * constructor. The root itself must be a SwipeRefreshLayout, and one included subtree is wrapped
 * in its own ShimmerLayoutVerticalBinding instead of being stored as a raw view.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;
import com.idlestar.ratingstar.RatingStarView;
import com.galridex.reader.customviews.ContentWrappingViewPager;
import com.swadcooking.android.R;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

/**
 * Implements ViewBinding so code written against that interface can call getRoot. The class is
 * final and its constructor is private, so inflate and bind are the only ways to get an instance,
 * and every instance has passed bind's checks.
 */
public final class CourseLandingPageBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. The same object is also exposed publicly as
   * swipeRefresh, because bind passes the cast root into both constructor parameters.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final MaterialCardView aboutCreatorCard;

  @NonNull
  public final AppCompatTextView aboutCreatorLabel;

  @NonNull
  public final RatingStarView addUserRatingBar;

  @NonNull
  public final AppCompatImageView back;

  /**
   * Bound to its own id, back2, separately from back. Both must exist in the layout, and each
   * holds a different view object.
   */
  @NonNull
  public final AppCompatImageView back2;

  /**
   * Declared as plain View, so bind accepts any widget class carrying this id. Callers get only
   * View methods on it unless they cast it themselves.
   */
  @NonNull
  public final View backgroundView;

  @NonNull
  public final LinearLayoutCompat bottomSection;

  @NonNull
  public final MaterialButton btnPickAPlan;

  @NonNull
  public final MaterialButton btnPostReview;

  @NonNull
  public final MaterialButton btnViewMore;

  @NonNull
  public final MaterialButton btnViewMoreReviews;

  @NonNull
  public final MaterialButton buyButton;

  @NonNull
  public final MaterialCardView certificateCard;

  @NonNull
  public final DotsIndicator dotsIndicator;

  /**
   * Like backgroundView, this is typed as plain View, so any widget class with this id satisfies
   * bind.
   */
  @NonNull
  public final View emptyView;

  @NonNull
  public final AppCompatEditText etWriteAReview;

  @NonNull
  public final MaterialCardView faqsCard;

  @NonNull
  public final FrameLayout flBackShare;

  @NonNull
  public final FrameLayout flProfilePics;

  @NonNull
  public final FrameLayout frameCart;

  @NonNull
  public final AppCompatTextView highlightsLabel;

  @NonNull
  public final AppCompatImageView imgAboutCreator;

  @NonNull
  public final AppCompatImageView imgCertificate;

  /**
   * Plain View as well: bind checks only that the id is present, not what kind of widget it is.
   */
  @NonNull
  public final View inactiveTabIndicator;

  @NonNull
  public final AppCompatImageView ivCart;

  @NonNull
  public final AppCompatImageView ivFav;

  @NonNull
  public final AppCompatImageView ivShare;

  @NonNull
  public final LinearLayoutCompat llBestCoupon;

  @NonNull
  public final LinearLayoutCompat llCreditLabel;

  @NonNull
  public final LinearLayoutCompat llKeyHighlights;

  @NonNull
  public final LinearLayoutCompat llLearnerCount;

  /**
   * A plain LinearLayout, unlike the other ll fields, which are LinearLayoutCompat.
   * LinearLayoutCompat does not extend LinearLayout, so the layout element's class and this
   * field's type must change together; otherwise the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout llMembership;

  @NonNull
  public final LinearLayoutCompat llOutcomes;

  @NonNull
  public final LinearLayoutCompat llPickAPlan;

  @NonNull
  public final LinearLayoutCompat llRatingsHeader;

  @NonNull
  public final MaterialCardView modulesCard;

  @NonNull
  public final AppCompatTextView outcomeLabel;

  @NonNull
  public final Chip packageChip;

  @NonNull
  public final NestedScrollView parentNestedScrollView;

  @NonNull
  public final AppCompatImageView profilePic1;

  @NonNull
  public final AppCompatImageView profilePic2;

  @NonNull
  public final AppCompatImageView profilePic3;

  @NonNull
  public final MaterialCardView ratingsCard;

  @NonNull
  public final AppCompatTextView ratingsLabel;

  @NonNull
  public final RelativeLayout rlBottomMain;

  /**
   * Despite its name, this is not the binding's root. getRoot returns the SwipeRefreshLayout, and
   * this RelativeLayout is a descendant found by id like any other child.
   */
  @NonNull
  public final RelativeLayout rootLayout;

  /**
   * bind only checks that this RecyclerView exists. It sets no adapter or layout manager, so those
   * are left to callers, as they are for the other RecyclerView fields.
   */
  @NonNull
  public final RecyclerView rvCourseToc;

  @NonNull
  public final RecyclerView rvFaqs;

  @NonNull
  public final RecyclerView rvPackageCourses;

  @NonNull
  public final RecyclerView rvRatings;

  @NonNull
  public final AppCompatImageView shareIcon2;

  /**
   * Holds a nested binding rather than a View. bind finds the view under shimmer_layout_vertical
   * and passes it to ShimmerLayoutVerticalBinding.bind, so the views inside that subtree are
   * reached through this object.
   */
  @NonNull
  public final ShimmerLayoutVerticalBinding shimmerLayoutVertical;

  @NonNull
  public final TabLayout stickyTabs;

  /**
   * Same object as rootView. bind obtains it by casting the root, not by an id lookup, so there is
   * no separate view in the tree behind it.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  /**
   * A second DotsIndicator, separate from dotsIndicator and bound to its own id. Each is found
   * independently, and both must be present.
   */
  @NonNull
  public final DotsIndicator testimonialDotsIndicator;

  @NonNull
  public final AppCompatTextView testimonialLabel;

  /**
   * Typed as ContentWrappingViewPager, whereas vpSlider is a plain ViewPager. The layout element
   * for this id must be that class or a subclass, or the assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final ContentWrappingViewPager testimonialSlider;

  @NonNull
  public final AppCompatTextView txtBestCoupon;

  /**
   * Its resource id is txtCartCount, written exactly like the field name, while the other ids are
   * snake_case. A search for a snake_case form of this name will not find it in the layout.
   */
  @NonNull
  public final AppCompatTextView txtCartCount;

  @NonNull
  public final AppCompatTextView txtCertificate;

  @NonNull
  public final AppCompatTextView txtCertificateDescription;

  @NonNull
  public final AppCompatTextView txtCertificationLabel;

  /**
   * A WebView, not a text view, despite the txt prefix. The TextView setters are not available on
   * it, and the layout element must be a WebView or subclass.
   */
  @NonNull
  public final WebView txtCreatorLongDescription;

  @NonNull
  public final AppCompatTextView txtCreatorName;

  @NonNull
  public final AppCompatTextView txtCreatorName2;

  @NonNull
  public final AppCompatTextView txtCreatorShortDescription;

  @NonNull
  public final AppCompatTextView txtCreditLabel;

  /**
   * Also a WebView under a txt name, with the same type requirement in the layout as
   * txtCreatorLongDescription.
   */
  @NonNull
  public final WebView txtDescription;

  @NonNull
  public final AppCompatTextView txtDescriptionLabel;

  @NonNull
  public final AppCompatTextView txtFaqsLabel;

  @NonNull
  public final AppCompatTextView txtFirstReviewer;

  @NonNull
  public final AppCompatTextView txtLanguage;

  @NonNull
  public final AppCompatTextView txtLearnersCount;

  @NonNull
  public final AppCompatTextView txtLongDescription;

  @NonNull
  public final AppCompatTextView txtLongDescriptionReadMore;

  @NonNull
  public final AppCompatTextView txtModuleCount;

  @NonNull
  public final AppCompatTextView txtModulesLabel;

  @NonNull
  public final AppCompatTextView txtMrp;

  @NonNull
  public final AppCompatTextView txtOverviewLabel;

  @NonNull
  public final AppCompatTextView txtPrice;

  @NonNull
  public final AppCompatTextView txtRatings;

  /**
   * A third WebView with a txt prefix. Unlike the long description field txtLongDescription, which
   * is a text view, this one needs WebView calls.
   */
  @NonNull
  public final WebView txtShortDescription;

  @NonNull
  public final AppCompatTextView txtTagline;

  @NonNull
  public final AppCompatTextView txtTaxes;

  @NonNull
  public final AppCompatTextView txtTitle;

  @NonNull
  public final AppCompatTextView txtValidity;

  /**
   * A plain ViewPager, so any ViewPager subclass in the layout under vp_slider also passes bind's
   * cast.
   */
  @NonNull
  public final ViewPager vpSlider;

  /**
   * The constructor only assigns fields and performs no checks of its own; it relies on bind
   * having already verified that every argument is non-null. Its parameter order must match the
   * argument list in bind exactly. Many neighbouring parameters share a type, so a swap still
   * compiles but binds the wrong widget to a field.
   */
  private CourseLandingPageBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull MaterialCardView aboutCreatorCard, @NonNull AppCompatTextView aboutCreatorLabel,
      @NonNull RatingStarView addUserRatingBar, @NonNull AppCompatImageView back,
      @NonNull AppCompatImageView back2, @NonNull View backgroundView,
      @NonNull LinearLayoutCompat bottomSection, @NonNull MaterialButton btnPickAPlan,
      @NonNull MaterialButton btnPostReview, @NonNull MaterialButton btnViewMore,
      @NonNull MaterialButton btnViewMoreReviews, @NonNull MaterialButton buyButton,
      @NonNull MaterialCardView certificateCard, @NonNull DotsIndicator dotsIndicator,
      @NonNull View emptyView, @NonNull AppCompatEditText etWriteAReview,
      @NonNull MaterialCardView faqsCard, @NonNull FrameLayout flBackShare,
      @NonNull FrameLayout flProfilePics, @NonNull FrameLayout frameCart,
      @NonNull AppCompatTextView highlightsLabel, @NonNull AppCompatImageView imgAboutCreator,
      @NonNull AppCompatImageView imgCertificate, @NonNull View inactiveTabIndicator,
      @NonNull AppCompatImageView ivCart, @NonNull AppCompatImageView ivFav,
      @NonNull AppCompatImageView ivShare, @NonNull LinearLayoutCompat llBestCoupon,
      @NonNull LinearLayoutCompat llCreditLabel, @NonNull LinearLayoutCompat llKeyHighlights,
      @NonNull LinearLayoutCompat llLearnerCount, @NonNull LinearLayout llMembership,
      @NonNull LinearLayoutCompat llOutcomes, @NonNull LinearLayoutCompat llPickAPlan,
      @NonNull LinearLayoutCompat llRatingsHeader, @NonNull MaterialCardView modulesCard,
      @NonNull AppCompatTextView outcomeLabel, @NonNull Chip packageChip,
      @NonNull NestedScrollView parentNestedScrollView, @NonNull AppCompatImageView profilePic1,
      @NonNull AppCompatImageView profilePic2, @NonNull AppCompatImageView profilePic3,
      @NonNull MaterialCardView ratingsCard, @NonNull AppCompatTextView ratingsLabel,
      @NonNull RelativeLayout rlBottomMain, @NonNull RelativeLayout rootLayout,
      @NonNull RecyclerView rvCourseToc, @NonNull RecyclerView rvFaqs,
      @NonNull RecyclerView rvPackageCourses, @NonNull RecyclerView rvRatings,
      @NonNull AppCompatImageView shareIcon2,
      @NonNull ShimmerLayoutVerticalBinding shimmerLayoutVertical,
      @NonNull TabLayout stickyTabs, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull DotsIndicator testimonialDotsIndicator, @NonNull AppCompatTextView testimonialLabel,
      @NonNull ContentWrappingViewPager testimonialSlider, @NonNull AppCompatTextView txtBestCoupon,
      @NonNull AppCompatTextView txtCartCount, @NonNull AppCompatTextView txtCertificate,
      @NonNull AppCompatTextView txtCertificateDescription,
      @NonNull AppCompatTextView txtCertificationLabel,
      @NonNull WebView txtCreatorLongDescription, @NonNull AppCompatTextView txtCreatorName,
      @NonNull AppCompatTextView txtCreatorName2,
      @NonNull AppCompatTextView txtCreatorShortDescription,
      @NonNull AppCompatTextView txtCreditLabel, @NonNull WebView txtDescription,
      @NonNull AppCompatTextView txtDescriptionLabel, @NonNull AppCompatTextView txtFaqsLabel,
      @NonNull AppCompatTextView txtFirstReviewer, @NonNull AppCompatTextView txtLanguage,
      @NonNull AppCompatTextView txtLearnersCount, @NonNull AppCompatTextView txtLongDescription,
      @NonNull AppCompatTextView txtLongDescriptionReadMore,
      @NonNull AppCompatTextView txtModuleCount, @NonNull AppCompatTextView txtModulesLabel,
      @NonNull AppCompatTextView txtMrp, @NonNull AppCompatTextView txtOverviewLabel,
      @NonNull AppCompatTextView txtPrice, @NonNull AppCompatTextView txtRatings,
      @NonNull WebView txtShortDescription, @NonNull AppCompatTextView txtTagline,
      @NonNull AppCompatTextView txtTaxes, @NonNull AppCompatTextView txtTitle,
      @NonNull AppCompatTextView txtValidity, @NonNull ViewPager vpSlider) {
    // bind passes the same cast root here and as swipeRefresh further down, so these two fields
    // always refer to one object.
    this.rootView = rootView;
    this.aboutCreatorCard = aboutCreatorCard;
    this.aboutCreatorLabel = aboutCreatorLabel;
    this.addUserRatingBar = addUserRatingBar;
    this.back = back;
    this.back2 = back2;
    this.backgroundView = backgroundView;
    this.bottomSection = bottomSection;
    this.btnPickAPlan = btnPickAPlan;
    this.btnPostReview = btnPostReview;
    this.btnViewMore = btnViewMore;
    this.btnViewMoreReviews = btnViewMoreReviews;
    this.buyButton = buyButton;
    this.certificateCard = certificateCard;
    this.dotsIndicator = dotsIndicator;
    this.emptyView = emptyView;
    this.etWriteAReview = etWriteAReview;
    this.faqsCard = faqsCard;
    this.flBackShare = flBackShare;
    this.flProfilePics = flProfilePics;
    this.frameCart = frameCart;
    this.highlightsLabel = highlightsLabel;
    this.imgAboutCreator = imgAboutCreator;
    this.imgCertificate = imgCertificate;
    this.inactiveTabIndicator = inactiveTabIndicator;
    this.ivCart = ivCart;
    this.ivFav = ivFav;
    this.ivShare = ivShare;
    this.llBestCoupon = llBestCoupon;
    this.llCreditLabel = llCreditLabel;
    this.llKeyHighlights = llKeyHighlights;
    this.llLearnerCount = llLearnerCount;
    this.llMembership = llMembership;
    this.llOutcomes = llOutcomes;
    this.llPickAPlan = llPickAPlan;
    this.llRatingsHeader = llRatingsHeader;
    this.modulesCard = modulesCard;
    this.outcomeLabel = outcomeLabel;
    this.packageChip = packageChip;
    this.parentNestedScrollView = parentNestedScrollView;
    this.profilePic1 = profilePic1;
    this.profilePic2 = profilePic2;
    this.profilePic3 = profilePic3;
    this.ratingsCard = ratingsCard;
    this.ratingsLabel = ratingsLabel;
    this.rlBottomMain = rlBottomMain;
    this.rootLayout = rootLayout;
    this.rvCourseToc = rvCourseToc;
    this.rvFaqs = rvFaqs;
    this.rvPackageCourses = rvPackageCourses;
    this.rvRatings = rvRatings;
    this.shareIcon2 = shareIcon2;
    this.shimmerLayoutVertical = shimmerLayoutVertical;
    this.stickyTabs = stickyTabs;
    this.swipeRefresh = swipeRefresh;
    this.testimonialDotsIndicator = testimonialDotsIndicator;
    this.testimonialLabel = testimonialLabel;
    this.testimonialSlider = testimonialSlider;
    this.txtBestCoupon = txtBestCoupon;
    this.txtCartCount = txtCartCount;
    this.txtCertificate = txtCertificate;
    this.txtCertificateDescription = txtCertificateDescription;
    this.txtCertificationLabel = txtCertificationLabel;
    this.txtCreatorLongDescription = txtCreatorLongDescription;
    this.txtCreatorName = txtCreatorName;
    this.txtCreatorName2 = txtCreatorName2;
    this.txtCreatorShortDescription = txtCreatorShortDescription;
    this.txtCreditLabel = txtCreditLabel;
    this.txtDescription = txtDescription;
    this.txtDescriptionLabel = txtDescriptionLabel;
    this.txtFaqsLabel = txtFaqsLabel;
    this.txtFirstReviewer = txtFirstReviewer;
    this.txtLanguage = txtLanguage;
    this.txtLearnersCount = txtLearnersCount;
    this.txtLongDescription = txtLongDescription;
    this.txtLongDescriptionReadMore = txtLongDescriptionReadMore;
    this.txtModuleCount = txtModuleCount;
    this.txtModulesLabel = txtModulesLabel;
    this.txtMrp = txtMrp;
    this.txtOverviewLabel = txtOverviewLabel;
    this.txtPrice = txtPrice;
    this.txtRatings = txtRatings;
    this.txtShortDescription = txtShortDescription;
    this.txtTagline = txtTagline;
    this.txtTaxes = txtTaxes;
    this.txtTitle = txtTitle;
    this.txtValidity = txtValidity;
    this.vpSlider = vpSlider;
  }

  /**
   * Narrows the ViewBinding return type to SwipeRefreshLayout, so callers can use the refresh
   * methods without a cast.
   */
  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    // Returns the field stored at construction. No lookup happens here, so the result stays the
    // same for the binding's whole life.
    return rootView;
  }

  /**
   * Inflates without a container: the tree is built detached, so the root's layout_ attributes are
   * not resolved against any parent until a caller adds the view somewhere.
   */
  @NonNull
  public static CourseLandingPageBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the addView branch is never
    // reached from this overload.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, the caller must supply a non-null parent, since addView is called
   * on it. When attachToParent is false, a non-null parent is still passed to the inflater so the
   * root's layout params are built for that container type.
   */
  @NonNull
  public static CourseLandingPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag given to the inflater is always false, and the root is added afterwards.
    // LayoutInflater.inflate returns the parent rather than the new root when it attaches, and
    // bind needs the layout root itself.
    View root = inflater.inflate(R.layout.activity_course_landing_page, parent, false);
    if (attachToParent) {
      // The root is added before bind runs. If bind then throws for a missing view, the inflated
      // tree stays attached to parent.
      parent.addView(root);
    }
    // Binding goes through the same bind path that external callers use, so inflated and
    // pre-existing trees are checked identically.
    return bind(root);
  }

  /**
   * Works on any view tree built from this layout, not only one produced by inflate. The root must
   * be a SwipeRefreshLayout and every listed id must be present beneath it. Each call repeats
   * every lookup, so callers should keep the returned binding rather than call bind again.
   */
  @NonNull
  public static CourseLandingPageBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id, which is reported below.
    int id;
    // A labeled block is used instead of a return inside each check. Every failed check jumps past
    // the block with id still set, so a single throw site serves all of them. The block can only
    // finish normally through its return statement.
    missingId: {
      // id is assigned before each lookup, so after a break it holds exactly the id that was not
      // found. Because checks stop at the first miss, only one missing view is reported even when
      // several are absent. For example, if about_creator_card exists but about_creator_label does
      // not, the next break leaves id as R.id.about_creator_label.
      id = R.id.about_creator_card;
      // findChildViewById searches the root's descendants. If an id occurs more than once, the
      // first match found in child order is used. Its generic result is cast to the declared type
      // at this assignment, so a view of the wrong class throws ClassCastException here instead of
      // taking the missing-view path.
      MaterialCardView aboutCreatorCard = ViewBindings.findChildViewById(rootView, id);
      if (aboutCreatorCard == null) {
        break missingId;
      }

      id = R.id.about_creator_label;
      AppCompatTextView aboutCreatorLabel = ViewBindings.findChildViewById(rootView, id);
      if (aboutCreatorLabel == null) {
        break missingId;
      }

      id = R.id.add_user_rating_bar;
      RatingStarView addUserRatingBar = ViewBindings.findChildViewById(rootView, id);
      if (addUserRatingBar == null) {
        break missingId;
      }

      id = R.id.back;
      AppCompatImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.back2;
      AppCompatImageView back2 = ViewBindings.findChildViewById(rootView, id);
      if (back2 == null) {
        break missingId;
      }

      id = R.id.background_view;
      // With a plain View target the cast always succeeds, so for background_view only a missing
      // id can fail this step.
      View backgroundView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundView == null) {
        break missingId;
      }

      id = R.id.bottom_section;
      LinearLayoutCompat bottomSection = ViewBindings.findChildViewById(rootView, id);
      if (bottomSection == null) {
        break missingId;
      }

      id = R.id.btn_pick_a_plan;
      MaterialButton btnPickAPlan = ViewBindings.findChildViewById(rootView, id);
      if (btnPickAPlan == null) {
        break missingId;
      }

      id = R.id.btn_post_review;
      MaterialButton btnPostReview = ViewBindings.findChildViewById(rootView, id);
      if (btnPostReview == null) {
        break missingId;
      }

      id = R.id.btn_view_more;
      MaterialButton btnViewMore = ViewBindings.findChildViewById(rootView, id);
      if (btnViewMore == null) {
        break missingId;
      }

      id = R.id.btn_view_more_reviews;
      MaterialButton btnViewMoreReviews = ViewBindings.findChildViewById(rootView, id);
      if (btnViewMoreReviews == null) {
        break missingId;
      }

      id = R.id.buy_button;
      MaterialButton buyButton = ViewBindings.findChildViewById(rootView, id);
      if (buyButton == null) {
        break missingId;
      }

      id = R.id.certificate_card;
      MaterialCardView certificateCard = ViewBindings.findChildViewById(rootView, id);
      if (certificateCard == null) {
        break missingId;
      }

      id = R.id.dots_indicator;
      DotsIndicator dotsIndicator = ViewBindings.findChildViewById(rootView, id);
      if (dotsIndicator == null) {
        break missingId;
      }

      id = R.id.empty_view;
      View emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.et_write_a_review;
      // The element must be an AppCompatEditText or a subclass. A plain EditText under this id
      // passes the null check but fails the cast.
      AppCompatEditText etWriteAReview = ViewBindings.findChildViewById(rootView, id);
      if (etWriteAReview == null) {
        break missingId;
      }

      id = R.id.faqs_card;
      MaterialCardView faqsCard = ViewBindings.findChildViewById(rootView, id);
      if (faqsCard == null) {
        break missingId;
      }

      id = R.id.fl_back_share;
      FrameLayout flBackShare = ViewBindings.findChildViewById(rootView, id);
      if (flBackShare == null) {
        break missingId;
      }

      id = R.id.fl_profile_pics;
      FrameLayout flProfilePics = ViewBindings.findChildViewById(rootView, id);
      if (flProfilePics == null) {
        break missingId;
      }

      id = R.id.frame_cart;
      FrameLayout frameCart = ViewBindings.findChildViewById(rootView, id);
      if (frameCart == null) {
        break missingId;
      }

      id = R.id.highlights_label;
      AppCompatTextView highlightsLabel = ViewBindings.findChildViewById(rootView, id);
      if (highlightsLabel == null) {
        break missingId;
      }

      id = R.id.img_about_creator;
      AppCompatImageView imgAboutCreator = ViewBindings.findChildViewById(rootView, id);
      if (imgAboutCreator == null) {
        break missingId;
      }

      id = R.id.img_certificate;
      AppCompatImageView imgCertificate = ViewBindings.findChildViewById(rootView, id);
      if (imgCertificate == null) {
        break missingId;
      }

      id = R.id.inactive_tab_indicator;
      View inactiveTabIndicator = ViewBindings.findChildViewById(rootView, id);
      if (inactiveTabIndicator == null) {
        break missingId;
      }

      id = R.id.iv_cart;
      AppCompatImageView ivCart = ViewBindings.findChildViewById(rootView, id);
      if (ivCart == null) {
        break missingId;
      }

      id = R.id.iv_fav;
      AppCompatImageView ivFav = ViewBindings.findChildViewById(rootView, id);
      if (ivFav == null) {
        break missingId;
      }

      id = R.id.iv_share;
      AppCompatImageView ivShare = ViewBindings.findChildViewById(rootView, id);
      if (ivShare == null) {
        break missingId;
      }

      id = R.id.ll_best_coupon;
      LinearLayoutCompat llBestCoupon = ViewBindings.findChildViewById(rootView, id);
      if (llBestCoupon == null) {
        break missingId;
      }

      id = R.id.ll_credit_label;
      LinearLayoutCompat llCreditLabel = ViewBindings.findChildViewById(rootView, id);
      if (llCreditLabel == null) {
        break missingId;
      }

      id = R.id.ll_key_highlights;
      LinearLayoutCompat llKeyHighlights = ViewBindings.findChildViewById(rootView, id);
      if (llKeyHighlights == null) {
        break missingId;
      }

      id = R.id.ll_learner_count;
      LinearLayoutCompat llLearnerCount = ViewBindings.findChildViewById(rootView, id);
      if (llLearnerCount == null) {
        break missingId;
      }

      id = R.id.ll_membership;
      // The cast to LinearLayout means a LinearLayoutCompat under ll_membership would fail here,
      // even though its neighbours use that type.
      LinearLayout llMembership = ViewBindings.findChildViewById(rootView, id);
      if (llMembership == null) {
        break missingId;
      }

      id = R.id.ll_outcomes;
      LinearLayoutCompat llOutcomes = ViewBindings.findChildViewById(rootView, id);
      if (llOutcomes == null) {
        break missingId;
      }

      id = R.id.ll_pick_a_plan;
      LinearLayoutCompat llPickAPlan = ViewBindings.findChildViewById(rootView, id);
      if (llPickAPlan == null) {
        break missingId;
      }

      id = R.id.ll_ratings_header;
      LinearLayoutCompat llRatingsHeader = ViewBindings.findChildViewById(rootView, id);
      if (llRatingsHeader == null) {
        break missingId;
      }

      id = R.id.modules_card;
      MaterialCardView modulesCard = ViewBindings.findChildViewById(rootView, id);
      if (modulesCard == null) {
        break missingId;
      }

      id = R.id.outcome_label;
      AppCompatTextView outcomeLabel = ViewBindings.findChildViewById(rootView, id);
      if (outcomeLabel == null) {
        break missingId;
      }

      id = R.id.package_chip;
      Chip packageChip = ViewBindings.findChildViewById(rootView, id);
      if (packageChip == null) {
        break missingId;
      }

      id = R.id.parent_nested_scroll_view;
      NestedScrollView parentNestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (parentNestedScrollView == null) {
        break missingId;
      }

      id = R.id.profile_pic_1;
      AppCompatImageView profilePic1 = ViewBindings.findChildViewById(rootView, id);
      if (profilePic1 == null) {
        break missingId;
      }

      id = R.id.profile_pic_2;
      AppCompatImageView profilePic2 = ViewBindings.findChildViewById(rootView, id);
      if (profilePic2 == null) {
        break missingId;
      }

      id = R.id.profile_pic_3;
      AppCompatImageView profilePic3 = ViewBindings.findChildViewById(rootView, id);
      if (profilePic3 == null) {
        break missingId;
      }

      id = R.id.ratings_card;
      MaterialCardView ratingsCard = ViewBindings.findChildViewById(rootView, id);
      if (ratingsCard == null) {
        break missingId;
      }

      id = R.id.ratings_label;
      AppCompatTextView ratingsLabel = ViewBindings.findChildViewById(rootView, id);
      if (ratingsLabel == null) {
        break missingId;
      }

      id = R.id.rl_bottom_main;
      RelativeLayout rlBottomMain = ViewBindings.findChildViewById(rootView, id);
      if (rlBottomMain == null) {
        break missingId;
      }

      id = R.id.root_layout;
      // Found by id among the descendants. It is a different view from the rootView parameter,
      // which is never returned by this child search.
      RelativeLayout rootLayout = ViewBindings.findChildViewById(rootView, id);
      if (rootLayout == null) {
        break missingId;
      }

      id = R.id.rv_course_toc;
      RecyclerView rvCourseToc = ViewBindings.findChildViewById(rootView, id);
      if (rvCourseToc == null) {
        break missingId;
      }

      id = R.id.rv_faqs;
      RecyclerView rvFaqs = ViewBindings.findChildViewById(rootView, id);
      if (rvFaqs == null) {
        break missingId;
      }

      id = R.id.rv_package_courses;
      RecyclerView rvPackageCourses = ViewBindings.findChildViewById(rootView, id);
      if (rvPackageCourses == null) {
        break missingId;
      }

      id = R.id.rv_ratings;
      RecyclerView rvRatings = ViewBindings.findChildViewById(rootView, id);
      if (rvRatings == null) {
        break missingId;
      }

      id = R.id.share_icon2;
      AppCompatImageView shareIcon2 = ViewBindings.findChildViewById(rootView, id);
      if (shareIcon2 == null) {
        break missingId;
      }

      id = R.id.shimmer_layout_vertical;
      // The included root is looked up as a plain View and checked for null here before being
      // handed on. The views inside it are left to the nested bind call on the next step.
      View shimmerLayoutVertical = ViewBindings.findChildViewById(rootView, id);
      if (shimmerLayoutVertical == null) {
        break missingId;
      }
      // The nested binding, not the raw view, is what reaches the constructor. Any exception from
      // that bind leaves this method directly instead of going through the missing-view message
      // below.
      ShimmerLayoutVerticalBinding binding_shimmerLayoutVertical = ShimmerLayoutVerticalBinding.bind(shimmerLayoutVertical);

      id = R.id.sticky_tabs;
      TabLayout stickyTabs = ViewBindings.findChildViewById(rootView, id);
      if (stickyTabs == null) {
        break missingId;
      }

      // No id and no null check: the root itself is the refresh view, and a search over children
      // would not match the root's own id. The cast throws ClassCastException if the layout root
      // is any other type. Because this cast comes after the earlier lookups, an earlier missing
      // id is reported first.
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.testimonial_dots_indicator;
      DotsIndicator testimonialDotsIndicator = ViewBindings.findChildViewById(rootView, id);
      if (testimonialDotsIndicator == null) {
        break missingId;
      }

      id = R.id.testimonial_label;
      AppCompatTextView testimonialLabel = ViewBindings.findChildViewById(rootView, id);
      if (testimonialLabel == null) {
        break missingId;
      }

      id = R.id.testimonial_slider;
      // The class in the layout must be ContentWrappingViewPager or a subclass. A plain ViewPager
      // here fails the cast rather than the null check.
      ContentWrappingViewPager testimonialSlider = ViewBindings.findChildViewById(rootView, id);
      if (testimonialSlider == null) {
        break missingId;
      }

      id = R.id.txt_best_coupon;
      AppCompatTextView txtBestCoupon = ViewBindings.findChildViewById(rootView, id);
      if (txtBestCoupon == null) {
        break missingId;
      }

      // This is the one lookup whose id matches the field name's casing. Renaming it to snake_case
      // in the layout requires the same change here.
      id = R.id.txtCartCount;
      AppCompatTextView txtCartCount = ViewBindings.findChildViewById(rootView, id);
      if (txtCartCount == null) {
        break missingId;
      }

      id = R.id.txt_certificate;
      AppCompatTextView txtCertificate = ViewBindings.findChildViewById(rootView, id);
      if (txtCertificate == null) {
        break missingId;
      }

      id = R.id.txt_certificate_description;
      AppCompatTextView txtCertificateDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtCertificateDescription == null) {
        break missingId;
      }

      id = R.id.txt_certification_label;
      AppCompatTextView txtCertificationLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtCertificationLabel == null) {
        break missingId;
      }

      id = R.id.txt_creator_long_description;
      // This id must belong to a WebView or subclass. A TextView under
      // txt_creator_long_description passes the null check but fails the cast.
      WebView txtCreatorLongDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtCreatorLongDescription == null) {
        break missingId;
      }

      id = R.id.txt_creator_name;
      AppCompatTextView txtCreatorName = ViewBindings.findChildViewById(rootView, id);
      if (txtCreatorName == null) {
        break missingId;
      }

      id = R.id.txt_creator_name_2;
      AppCompatTextView txtCreatorName2 = ViewBindings.findChildViewById(rootView, id);
      if (txtCreatorName2 == null) {
        break missingId;
      }

      id = R.id.txt_creator_short_description;
      AppCompatTextView txtCreatorShortDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtCreatorShortDescription == null) {
        break missingId;
      }

      id = R.id.txt_credit_label;
      AppCompatTextView txtCreditLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtCreditLabel == null) {
        break missingId;
      }

      id = R.id.txt_description;
      WebView txtDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtDescription == null) {
        break missingId;
      }

      id = R.id.txt_description_label;
      AppCompatTextView txtDescriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtDescriptionLabel == null) {
        break missingId;
      }

      id = R.id.txt_faqs_label;
      AppCompatTextView txtFaqsLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtFaqsLabel == null) {
        break missingId;
      }

      id = R.id.txt_first_reviewer;
      AppCompatTextView txtFirstReviewer = ViewBindings.findChildViewById(rootView, id);
      if (txtFirstReviewer == null) {
        break missingId;
      }

      id = R.id.txt_language;
      AppCompatTextView txtLanguage = ViewBindings.findChildViewById(rootView, id);
      if (txtLanguage == null) {
        break missingId;
      }

      id = R.id.txt_learners_count;
      AppCompatTextView txtLearnersCount = ViewBindings.findChildViewById(rootView, id);
      if (txtLearnersCount == null) {
        break missingId;
      }

      id = R.id.txt_long_description;
      AppCompatTextView txtLongDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtLongDescription == null) {
        break missingId;
      }

      id = R.id.txt_long_description_read_more;
      AppCompatTextView txtLongDescriptionReadMore = ViewBindings.findChildViewById(rootView, id);
      if (txtLongDescriptionReadMore == null) {
        break missingId;
      }

      id = R.id.txt_module_count;
      AppCompatTextView txtModuleCount = ViewBindings.findChildViewById(rootView, id);
      if (txtModuleCount == null) {
        break missingId;
      }

      id = R.id.txt_modules_label;
      AppCompatTextView txtModulesLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtModulesLabel == null) {
        break missingId;
      }

      id = R.id.txt_mrp;
      AppCompatTextView txtMrp = ViewBindings.findChildViewById(rootView, id);
      if (txtMrp == null) {
        break missingId;
      }

      id = R.id.txt_overview_label;
      AppCompatTextView txtOverviewLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtOverviewLabel == null) {
        break missingId;
      }

      id = R.id.txt_price;
      AppCompatTextView txtPrice = ViewBindings.findChildViewById(rootView, id);
      if (txtPrice == null) {
        break missingId;
      }

      id = R.id.txt_ratings;
      AppCompatTextView txtRatings = ViewBindings.findChildViewById(rootView, id);
      if (txtRatings == null) {
        break missingId;
      }

      id = R.id.txt_short_description;
      // Same WebView requirement as the other two WebView fields; a text view with this id fails
      // the cast.
      WebView txtShortDescription = ViewBindings.findChildViewById(rootView, id);
      if (txtShortDescription == null) {
        break missingId;
      }

      id = R.id.txt_tagline;
      AppCompatTextView txtTagline = ViewBindings.findChildViewById(rootView, id);
      if (txtTagline == null) {
        break missingId;
      }

      id = R.id.txt_taxes;
      AppCompatTextView txtTaxes = ViewBindings.findChildViewById(rootView, id);
      if (txtTaxes == null) {
        break missingId;
      }

      id = R.id.txt_title;
      AppCompatTextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.txt_validity;
      AppCompatTextView txtValidity = ViewBindings.findChildViewById(rootView, id);
      if (txtValidity == null) {
        break missingId;
      }

      id = R.id.vp_slider;
      // This is the last lookup. Reaching the return below means every required view was found, so
      // the constructor never receives a null.
      ViewPager vpSlider = ViewBindings.findChildViewById(rootView, id);
      if (vpSlider == null) {
        break missingId;
      }

      // The argument order must follow the constructor's parameter order. The root is cast again
      // here and also goes in as swipeRefresh, and binding_shimmerLayoutVertical is the nested
      // binding rather than the view found for it.
      return new CourseLandingPageBinding((SwipeRefreshLayout) rootView, aboutCreatorCard,
          aboutCreatorLabel, addUserRatingBar, back, back2, backgroundView, bottomSection,
          btnPickAPlan, btnPostReview, btnViewMore, btnViewMoreReviews, buyButton, certificateCard,
          dotsIndicator, emptyView, etWriteAReview, faqsCard, flBackShare, flProfilePics, frameCart,
          highlightsLabel, imgAboutCreator, imgCertificate, inactiveTabIndicator, ivCart, ivFav,
          ivShare, llBestCoupon, llCreditLabel, llKeyHighlights, llLearnerCount, llMembership,
          llOutcomes, llPickAPlan, llRatingsHeader, modulesCard, outcomeLabel, packageChip,
          parentNestedScrollView, profilePic1, profilePic2, profilePic3, ratingsCard, ratingsLabel,
          rlBottomMain, rootLayout, rvCourseToc, rvFaqs, rvPackageCourses, rvRatings, shareIcon2,
          binding_shimmerLayoutVertical, stickyTabs, swipeRefresh, testimonialDotsIndicator,
          testimonialLabel, testimonialSlider, txtBestCoupon, txtCartCount, txtCertificate,
          txtCertificateDescription, txtCertificationLabel, txtCreatorLongDescription,
          txtCreatorName, txtCreatorName2, txtCreatorShortDescription, txtCreditLabel,
          txtDescription, txtDescriptionLabel, txtFaqsLabel, txtFirstReviewer, txtLanguage,
          txtLearnersCount, txtLongDescription, txtLongDescriptionReadMore, txtModuleCount,
          txtModulesLabel, txtMrp, txtOverviewLabel, txtPrice, txtRatings, txtShortDescription,
          txtTagline, txtTaxes, txtTitle, txtValidity, vpSlider);
    }
    // Only reached through a break, so id is always the first required id that was not found.
    // getResourceName turns that integer into the package:type/entry form, ending for example in
    // id/about_creator_label, so the message names the view instead of showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked exception, so callers need no throws clause. Nothing is returned and
    // no partly built binding escapes, which is what lets every field stay @NonNull.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
