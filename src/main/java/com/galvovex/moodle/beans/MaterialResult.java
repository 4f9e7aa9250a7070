/*
 * Pairs an image string with a list of Material resources, as public fields.
 */
package com.galvovex.moodle.beans;

import com.galvovex.moodle.entities.Material;

import java.util.List;

public class MaterialResult {
	public String image;
	public List<Material> resource;
}
