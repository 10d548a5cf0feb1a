package com.vmware.sps.pbm;

/**
 * TagInformation is the helper class which contains tag & category.
 *
 */
public class TagInformation {

   /**
    * Both fields are set only in the constructor and never changed, so an instance is effectively
    * immutable; null names are accepted as given.
    */
   private String _categoryName;
   private String _tagName;

   /**
    * This constructor is used to create the TagInformation object.
    *
    * @param categoryName This is name of the category.
    * @param tagName This is the name of the tag.
    */
   public TagInformation(String categoryName, String tagName) {
      _categoryName = categoryName;
      _tagName = tagName;
   }


   /**
    * This API returns category name.
    *
    * @return category name.
    */
   public String getCategoryName() {
      return _categoryName;
   }


   /**
    * This API returns tag name.
    *
    * @return tag name.
    */
   public String getTagName() {
      return _tagName;
   }
}
