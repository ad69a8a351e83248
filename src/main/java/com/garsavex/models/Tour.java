/*
 * Maps one bookable tour for caching in the Tour table. Setters fill it from loaded data, and
 * getters return its title, description, image, price and link. It declares no id field, so
 * ORMLite cannot update or delete a single row by id.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.TourDao;

import java.io.Serializable;
import java.util.Date;

/**
 * A bookable tour offered at a location, as loaded from the location details and cached.
 */
@DatabaseTable(tableName = "Tour", daoClass = TourDao.class)
public class Tour implements Serializable {

    private static final long serialVersionUID = -3190524390011532951L;

    /**
     * The column is named location_id in snake case, unlike the camelCase columns below, so
     * queries on this table must use that name.
     */
    @DatabaseField(columnName = "location_id")
    private int locationId;

    @DatabaseField
    private Language language;

    @DatabaseField
    private double rating;

    /**
     * ORMLite stores this with its default Date handling, because no persister class is set,
     * unlike the modified dates of PlaceList.
     */
    @DatabaseField
    private Date created;

    @DatabaseField
    private String title;

    @DatabaseField
    private String description;

    @DatabaseField
    private String externalId;

    @DatabaseField
    private String imageUrl;

    /**
     * The price is kept twice: priceFormatted is display text, while price is a boxed Double that
     * may be null, unlike the primitive rating.
     */
    @DatabaseField
    private String priceFormatted;

    @DatabaseField
    private Double price;

    @DatabaseField
    private String url;

    @DatabaseField
    private int tourProviderId;

    public Tour() {
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPriceFormatted() {
        return priceFormatted;
    }

    public void setPriceFormatted(String priceFormatted) {
        this.priceFormatted = priceFormatted;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTourProviderId(int tourProviderId) {
        this.tourProviderId = tourProviderId;
    }
}
