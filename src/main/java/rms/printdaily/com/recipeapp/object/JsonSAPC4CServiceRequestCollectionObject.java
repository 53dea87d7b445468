/*
 * Nests d, then results, then an ID string, creating each level eagerly so d.results.ID can be
 * read on a new object without a null check; results is a single object, not a list.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonSAPC4CServiceRequestCollectionObject {
    public JsonSAPC4CServiceRequestCollectionD d = new JsonSAPC4CServiceRequestCollectionD();

    public class JsonSAPC4CServiceRequestCollectionResult {
       public String ID;
    }

    public class JsonSAPC4CServiceRequestCollectionD {
        public JsonSAPC4CServiceRequestCollectionResult results = new JsonSAPC4CServiceRequestCollectionResult();
    }
}
