/*
 * Parses the listed-packages XML into PackageDeal objects with a SAX handler. Each list element
 * becomes a candidate deal. A deal is kept only if its type is in the supported set from resources
 * and, for STANDARD deals, if its coupon matches the decoy or unlimited coupon id. Each
 * product_description element and its description_item children build a ProductDescription. That
 * description is attached to the deal that is open, and new deals start with it. getListedPackages
 * returns the kept deals in document order once parsing has run.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PackageType;
import com.garsavex.models.ProductDescription;
import com.garsavex.models.ProductDescriptionItem;
import com.garsavex.models.ProductDescriptionItemIcon;
import com.garsavex.models.ProductDescriptionType;
import com.garsavex.models.Publisher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetListedPackagesResponse extends XMLResponse {

	/**
	 * Each list element describes one package deal.
	 */
	public static final String ELEMENT_PACKAGE_DEALS = "list";

	public static final String PACKAGE_DEAL_ATTR_TITLE = "product_title";
	public static final String PACKAGE_DEAL_ATTR_SUBTITLE = "product_subtitle";
	public static final String PACKAGE_DEAL_ATTR_DESCRIPTION = "product_description";
	/**
	 * The same text as PACKAGE_DEAL_ATTR_DESCRIPTION: it names a child element here and an
	 * attribute of list in the other.
	 */
	private static final String ELEMENT_PRODUCT_DESCRIPTION = "product_description";
	public static final String PACKAGE_DEAL_ATTR_COMMON_NAME = "common_name";
	public static final String PACKAGE_DEAL_ATTR_CURRENCY = "currency";
	public static final String PACKAGE_DEAL_ATTR_PRICE = "price";
	public static final String PACKAGE_DEAL_ATTR_DISCOUNT_TEXT = "discount";
	public static final String PACKAGE_DEAL_ATTR_IN_APP_ID = "iapp_id";
	public static final String PACKAGE_DEAL_ATTR_BUTTON_TITLE = "product_button_title";
	public static final String PACKAGE_DEAL_ATTR_COUPON_ID = "coupon_id";
	public static final String PACKAGE_DEAL_ATTR_CPP_ID = "content_partner_product_id";
	public static final String PACKAGE_DEAL_ATTR_USES_PER_CLIENT = "uses_per_client";
	private static final String PACKAGE_DEAL_ATTR_COVER_MEDIA_ID = "cover_media_id";
	private static final String PACKAGE_DEAL_ATTR_COVER_MEDIA_AUTHOR = "cover_media_author";
	private static final String PACKAGE_DEAL_ATTR_TYPE_ID = "type_id";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_INTRO = "intro";
    private static final String ATTR_PUBLISHER_IDS = "publisher_ids";
    private static final String ELEMENT_DESCRIPTION_ITEM = "description_item";
    private static final String ATTR_ICON = "icon";
    private static final String ATTR_TEXT = "text";

	/**
	 * The last ProductDescription built; every deal starts with it.
	 */
	private ProductDescription description;

    private final List<PackageDeal> mDeals;

	/**
	 * The deal being parsed; non-null only after the deal passes the filter, and added to mDeals
	 * at the list end tag.
	 */
	private PackageDeal mDeal;
	private Language mLanguage;
	private Set<PackageType> mSupportedPackageTypes;
	private Context mContext;
	/**
	 * The intro, type and items collect the parts of the open product_description element until
	 * its end tag joins them.
	 */
	private String productDescriptionIntro;
	private ProductDescriptionType productDescriptionType;
	private List<ProductDescriptionItem> productDescriptionItems;

	protected GetListedPackagesResponse(GetListedPackagesRequest request, HttpResponse httpResponse,
			Exception networkException) {
		super(request, httpResponse, networkException);
		mDeals = new ArrayList<>();
        productDescriptionIntro = "";
        productDescriptionType = ProductDescriptionType.NONE;
        productDescriptionItems = new ArrayList<>();

		mLanguage = request.getLanguage();
		mContext = request.getContext();
		mSupportedPackageTypes = new HashSet<>();
		// Ids from the supported_package_type_ids resource, turned into PackageType values; deals
		// of other types are dropped.
		int supportedTypes[] = request.getContext().getResources().getIntArray(R.array.supported_package_type_ids);
		for (int type : supportedTypes) {
			mSupportedPackageTypes.add(PackageType.valueOf(type));
		}
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {

			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes atts)
					throws SAXException {
				switch (localName) {
				default:
					break;

				case ELEMENT_PACKAGE_DEALS:
					// Cleared first so a rejected deal leaves null; otherwise the previous
					// accepted deal would be added a second time at this end tag.
					mDeal = null;
					final PackageDeal deal = new PackageDeal();

					// The fallback of -1 means "no coupon" and makes a STANDARD deal fail the
					// filter below.
					deal.setCouponId(parseInt(atts.getValue(PACKAGE_DEAL_ATTR_COUPON_ID), -1));
					deal.setDiscountText(atts.getValue(PACKAGE_DEAL_ATTR_DISCOUNT_TEXT));
                    deal.setProductButtonTitle(atts.getValue(PACKAGE_DEAL_ATTR_BUTTON_TITLE));
					deal.setProductSubtitle(atts.getValue(PACKAGE_DEAL_ATTR_SUBTITLE));
					deal.setProductTitle(atts.getValue(PACKAGE_DEAL_ATTR_TITLE));
					// Turns each literal backslash followed by n from the attribute into a real
					// line break.
					String productDescription = atts.getValue(PACKAGE_DEAL_ATTR_DESCRIPTION).replace("\\n", "\n");
					deal.setProductDescription(productDescription);
					deal.setInAppId(atts.getValue(PACKAGE_DEAL_ATTR_IN_APP_ID));
					deal.setContentPartnerProductId(parseInt(atts.getValue(PACKAGE_DEAL_ATTR_CPP_ID), 0));
					deal.setLanguage(mLanguage);
					deal.setCommonName(atts.getValue(PACKAGE_DEAL_ATTR_COMMON_NAME));
					deal.setUsesPerClient(parseInt(atts.getValue(PACKAGE_DEAL_ATTR_USES_PER_CLIENT), 0));
					deal.setCoverMediaId(parseLong(atts.getValue(PACKAGE_DEAL_ATTR_COVER_MEDIA_ID), 0));
					deal.setCoverMediaAuthor(atts.getValue(PACKAGE_DEAL_ATTR_COVER_MEDIA_AUTHOR));

					// A type_id that parseInt cannot read falls back to -1 and is treated as
					// STANDARD; for example type_id="abc" gives -1 and then STANDARD.
					final int packageTypeId = parseInt(atts.getValue(PACKAGE_DEAL_ATTR_TYPE_ID), -1);
					final PackageType type = packageTypeId == -1 ? PackageType.STANDARD : PackageType
							.valueOf(packageTypeId);
					deal.setType(type);

					// The price and currency are set only as a pair; a price of 0 or an empty
					// currency leaves both unset on the deal.
					double price = parseDouble(atts.getValue(PACKAGE_DEAL_ATTR_PRICE), 0);
					final String currency = atts.getValue(PACKAGE_DEAL_ATTR_CURRENCY);
					if (price != 0 && !TextUtils.isEmpty(currency)) {
						deal.setPrice(price);
						deal.setCurrency(currency);
					}

					// The description may be replaced later if a product_description ends while
					// this deal is open.
					deal.setDescription(description);
					// A non-STANDARD deal needs only a supported type. A STANDARD deal also needs
					// a coupon id other than -1, uses_per_client other than -1, and a coupon equal
					// to the decoy or unlimited coupon resource. For example, a STANDARD deal with
					// coupon_id 5 is dropped unless one of those resources is 5.
					if (mSupportedPackageTypes.contains(deal.getType())
							&& (deal.getType() != PackageType.STANDARD || (deal.getCouponId() != -1
									&& deal.getUsesPerClient() != -1 && (deal.getCouponId() == mContext.getResources()
									.getInteger(R.integer.decoy_package_coupon_id) || deal.getCouponId() == mContext
									.getResources().getInteger(R.integer.unlimited_package_coupon_id))))) {
						// Set the purchase type of the package
						if (deal.getType() == PackageType.GIFT_PACKAGE) {
							deal.setPurchaseType(MobilePurchaseType.GIFT_PACKAGE);
						}
						else {
							deal.setPurchaseType(MobilePurchaseType.PACKAGE);
						}
                        mDeal = deal;
                    }
					break;
                case ELEMENT_PRODUCT_DESCRIPTION:
                    // A new list is made rather than the old one cleared, so the list given to the
                    // earlier ProductDescription at its end tag stays unchanged.
                    productDescriptionItems = new ArrayList<>();
                    productDescriptionType = ProductDescriptionType.from(parseString(ATTR_TYPE, atts));
                    productDescriptionIntro = parseString(ATTR_INTRO, atts);

                    break;
                case ELEMENT_DESCRIPTION_ITEM:
                    // publisher_ids is split on commas and each part becomes a Publisher; for
                    // example "3,7" gives two publishers, and an unreadable part is passed as -1.
                    ProductDescriptionItem item = new ProductDescriptionItem(
                            ProductDescriptionItemIcon.from(parseString(ATTR_ICON, atts)),
                            CollectionUtils.map(Arrays.asList(StringUtils.split(parseString(ATTR_PUBLISHER_IDS, atts),',')), new Mapper<String, Publisher>() {
                                @Override
                                public Publisher apply(String s) {
                                    return Publisher.fromPublisherId(parseInt(s, -1));
                                }
                            }),
                            parseString(ATTR_TEXT, atts));

                    productDescriptionItems.add(item);
                    break;
				}
			}

			@Override
			public void endElement(String uri, String localName, String name) throws SAXException {
				super.endElement(uri, localName, name);

				switch (localName) {
                    case ELEMENT_PRODUCT_DESCRIPTION:
                        // The description is built only when its end tag arrives, after all of its
                        // items have been read.
                        description = new ProductDescription(productDescriptionIntro, productDescriptionType, productDescriptionItems);
                        // Attaches the description to the open accepted deal; a rejected deal
                        // never receives it.
                        if (mDeal != null) mDeal.setDescription(description);
                        break;
                    case ELEMENT_PACKAGE_DEALS:
                        // Only deals that passed the filter are kept, in document order.
                        if (mDeal != null) {
                            mDeals.add(mDeal);
                        }
                        break;
				}
			}
		};
	}

	public List<PackageDeal> getListedPackages() {
		return mDeals;
	}

}
