/*
 * Parses the mobile-sales XML into guide sales and package sales with a SAX handler. The guides
 * and packages elements switch a pair of flags. Each later list element is parsed as a guide sale
 * or a package sale, depending on which section started last. The root element's timestamp
 * attribute is stored in seconds. Both lists take the request's language.
 */
package com.garsavex.network.api;

import com.garsavex.guide.GuideMobileSale;
import com.garsavex.guide.PackageMobileSale;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetMobileSalesResponse extends XMLResponse {
	private final List<GuideMobileSale> mGuideMobileSales;
	private final List<PackageMobileSale> mPackageMobileSales;
	/**
	 * Stays 0 if the timestamp is missing or unreadable, because 0 is the parse fallback.
	 */
	private long mRequestTimestampSeconds;
	private Language mLanguage;

	protected GetMobileSalesResponse(GetMobileSalesRequest request, HttpResponse httpResponse, Exception networkException) {
		super(request, httpResponse, networkException);
		mLanguage = request.getLanguage();
		mGuideMobileSales = new ArrayList<>();
		mPackageMobileSales = new ArrayList<>();
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			// Only the guides and packages start tags change these flags, so at most one is true
			// at a time.
			private boolean mIsInGuides;
			private boolean mIsInPackages;

			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				switch (localName) {
				// The response start tag sets the request timestamp.
				case "response":
					mRequestTimestampSeconds = parseLong(atts.getValue("timestamp"), 0);
					break;
				case "guides":
					mIsInGuides = true;
					mIsInPackages = false;
					break;
				case "packages":
					mIsInPackages = true;
					mIsInGuides = false;
					break;
				case "list":
					// A list element that comes before any guides or packages tag matches neither
					// flag and is skipped.
					if (mIsInGuides) {
						mGuideMobileSales.add(parseGuideMobileSale(atts, mLanguage));
					}
					else if (mIsInPackages) {
						mPackageMobileSales.add(parsePackageMobileSale(atts, mLanguage));
					}
					break;
				default:
					break;
				}
			}

		};
	}

	/**
	 * The fallback for ids and numbers is 0, so a missing guide_id or mobile_sale_id gives 0
	 * rather than an error. The location type id is mapped through LocationTypeLabel.fromId.
	 */
	private static GuideMobileSale parseGuideMobileSale(Attributes attributes, Language language) {
		return new GuideMobileSale(GetMobileSalesResponse.parseInt(attributes.getValue("guide_id"), 0),
				LocationTypeLabel.fromId(GetMobileSalesResponse.parseInt(attributes.getValue("location_type_id"), 0)),
				language, attributes.getValue("name"), GetMobileSalesResponse.parseLong(
						attributes.getValue("linked_user_id"), 0), attributes.getValue("linked_user_email"),
				GetMobileSalesResponse.parseLong(attributes.getValue("mobile_sale_id"), 0));
	}

	/**
	 * The fallback for uses_left is -1, unlike the 0 used for the other numbers, so a missing
	 * count stays distinct from zero uses left.
	 */
	private static PackageMobileSale parsePackageMobileSale(Attributes attributes, Language language) {
		return new PackageMobileSale(attributes.getValue("name"), GetMobileSalesResponse.parseInt(attributes.getValue("coupon_id"), 0),
				GetMobileSalesResponse.parseLong(attributes.getValue("mobile_sale_id"), 0), language, GetMobileSalesResponse.parseLong(attributes
						.getValue("linked_user_id"), 0), attributes.getValue("linked_user_email"),
				attributes.getValue("notification"), GetMobileSalesResponse.parseInt(attributes.getValue("uses_left"), -1));
	}

	/**
	 * The list is filled in document order while parsing and is empty before parsing.
	 */
	public List<GuideMobileSale> getGuideMobileSales() {
		return mGuideMobileSales;
	}

	public List<PackageMobileSale> getPackageMobileSales() {
		return mPackageMobileSales;
	}

	public long getRequestTimestampSeconds() {
		return mRequestTimestampSeconds;
	}

}
