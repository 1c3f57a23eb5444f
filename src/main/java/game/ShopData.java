package game;

/** ItemCatalog under the name the shop quantity page calls it. */
public interface ShopData extends ItemCatalog {
}
