package game;

/**
 * Seven items, with index i in every array describing the same item. All six arrays must keep the
 * same length and order.
 */
public interface ItemCatalog {
    String[] itemNames = new String[]{"\u6b62\u8840\u6563", "\u7075\u7280\u89d2", "\u5929\u673a\u7b26", "\u517b\u5143\u4e39", "\u6c34\u7075\u73e0", "\u708e\u5982\u7389", "\u4e54\u6728\u73e0"};
    /**
     * Indices 3 to 6 have a price of 0, unlike the first three.
     */
    int[] itemPrices = new int[]{500, 500, 5000, 0, 0, 0, 0};
    String[] itemEffects = new String[]{"\u56de\u590d40%\u7684\u8840\u503c", "\u56de\u590d40%\u7684\u6cd5\u503c", "\u5373\u65f6\u9274\u5b9a\u88c5\u5907", "\u63d0\u5347500\u70b9\u6700\u5927\u8840\u503c", "\u88c5\u5907\u540e\u5c06\u4e3b\u89d2\u7684\u4e94\u884c\u5c5e\u6027\u53d8\u66f4\u4e3a\u3010\u6c34\u3011", "\u88c5\u5907\u540e\u5c06\u4e3b\u89d2\u7684\u4e94\u884c\u5c5e\u6027\u53d8\u66f4\u4e3a\u3010\u706b\u3011", "\u88c5\u5907\u540e\u5c06\u4e3b\u89d2\u7684\u4e94\u884c\u5c5e\u6027\u53d8\u66f4\u4e3a\u3010\u6728\u3011"};
    /**
     * Empty strings mark items that carry no note text.
     */
    String[] itemNotes = new String[]{"", "", "\u4f34\u968f\u95ea\u7535\u4ece\u5929\u800c\u964d\u7684\u7b26\u5492\uff0c\u56e0\u80fd\u5224\u660e\u9634\u9633\uff0c\u6240\u4ee5\u5e38\u88ab\u7528\u6765\u63a2\u660e\u672a\u77e5\u4e8b\u7269", "", "\u4e0a\u53e4\u7384\u6c34\u51dd\u7ed3\u800c\u6210\uff0c\u53ef\u4f7f\u4f69\u6234\u8005\u53d8\u66f4\u4e3a\u6c34\u5c5e\u6027", "\u592a\u4e0a\u8001\u541b\u516b\u5366\u7089\u4e2d\u8ff8\u51fa\u7684\u706b\u661f\u51b7\u5374\u800c\u6210\uff0c\u53ef\u4f7f\u4f69\u6234\u8005\u53d8\u66f4\u4e3a\u706b\u5c5e\u6027", "\u4e07\u5e74\u53e4\u6811\u70bc\u5316\u800c\u6210\uff0c\u53ef\u4f7f\u4f69\u6234\u8005\u53d8\u66f4\u4e3a\u6728\u5c5e\u6027"};
    String[] itemTypes = new String[]{"\u56de\u590d\u7c7b", "\u56de\u590d\u7c7b", "\u7b26\u5492\u7c7b", "\u8865\u836f\u7c7b", "\u4e94\u884c\u7c7b", "\u4e94\u884c\u7c7b", "\u4e94\u884c\u7c7b"};
    /**
     * Image ids are not in index order, so reordering items means reordering this array too.
     */
    int[] itemImageIds = new int[]{18, 19, 17, 20, 15, 14, 16};
    String[] names = itemNames;
}
