/*
 * Holds one category's id, title, description and image address; being Serializable lets an Intent
 * carry it from one activity to the next as an extra.
 */
package com.torrerex.quizmix;

import java.io.Serializable;

/**
 * A quiz category as the service lists it. It travels between screens as the "ITEM" extra.
 */
public class Cathegory implements Serializable {

    public int CategoryId;
    public String Title;
    public String Description;
    public String ImageUrl;

    public Cathegory(int CategoryId, String Title, String Description, String ImageUrl) {
        this.CategoryId = CategoryId;
        this.Title = Title;
        this.Description = Description;
        this.ImageUrl = ImageUrl;
    }
}
