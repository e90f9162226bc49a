/*
 * Exposes scan data read-only through a content provider. onCreate registers URI patterns for
 * jobs, infections and application data under the package-specific authority. query maps each
 * matched pattern to a table or join plus a WHERE clause and merges that clause with the caller's
 * selection. The static get*Uri helpers build matching content URIs for other code, while delete,
 * insert and update always throw and getType returns null.
 */
package app.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 *  Read-only content provider for scan jobs, infections and application data.
 */
public class ScanDataProvider extends ContentProvider {
    
    /**
     * Built on first use by the get*Uri helpers and reused after that, so the first context's
     * package name fixes them.
     */
    private static Uri jobsUri;
    private static Uri infectionsUri;
    private static Uri applicationDataUri;
    
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private JobDatabase database;
    
    private final String authority = "ScanContentProvider";

    /**
     * Default columns for application-data queries when the caller passes none.
     */
    private      static String[] projection = new String[] {
        "t3._id", "cad1", "cad2", "cad3", "cad4",
        "cad5", "cad6", "cad7", "cad8",
        "cad9", "cad10", "cad11", "cad12",
        "c4", "c5", "c7"
    };
    
    public ScanDataProvider(){}

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // IllegalAccessError is an Error, not an Exception, so a caller's catch of Exception does
        // not catch it.
        throw new IllegalAccessError("Delete is not allowed");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalAccessError("Insert is not allowed.");
    }

    @Override
    public boolean onCreate() {
        
        String packageName = getContext().getPackageName();

        DatabaseManager manager = DatabaseManager.getInstance(getContext());
        // The database comes from the shared manager, so this provider reads the same store the
        // rest of the app uses.
        database = manager.database;
        
        /**
         * uriMatcher maps the incoming uris to codes:
         * 
         * codes 1 and 2 are for jobs
         * codes 3 and 4 are for infections
         * codes 5 and 6 are for alltime infections
         * codes 7 and 8 are for application data
         * 
         */
        String uriAuthority = packageName + ".ScanContentProvider";
        // Removing the slash leaves a bare path segment, the form UriMatcher patterns use.
        String jobPath = "/jobs".replace("/", "");
        String infectionsPath = "/infections".replace("/", "");
        String appDataPath = "/applicationdata".replace("/", "");
        
        // The # wildcard matches only numeric segments, so ids that reach the WHERE clause below
        // are digits.
        uriMatcher.addURI(uriAuthority, jobPath, 1);
        uriMatcher.addURI(uriAuthority, jobPath + "/#", 2);
        uriMatcher.addURI(uriAuthority, infectionsPath, 3);
        uriMatcher.addURI(uriAuthority, infectionsPath + "/#", 4);
        uriMatcher.addURI(uriAuthority, infectionsPath + "/alltime", 5);
        uriMatcher.addURI(uriAuthority, infectionsPath + "/alltime/#", 6);
        uriMatcher.addURI(uriAuthority, appDataPath, 7);
        uriMatcher.addURI(uriAuthority, appDataPath + "/#", 8);
        
        return true;
    }
    

    protected static Uri getJobsUri(Context context){
        
        if(jobsUri==null)
            jobsUri = Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider/jobs");
        
        return jobsUri;
    }
    
    protected static Uri getInfectionsUri(Context context){
        
        if(infectionsUri==null)
            infectionsUri = Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider/infections");
        
        return infectionsUri;

    }

    protected static Uri getApplicationDataUri(Context context){
        
        if(applicationDataUri==null)
            applicationDataUri = Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider/applicationdata");
        
        return applicationDataUri;

    }
    

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        
        String dbTable = "t1";
        
        StringBuilder build = new StringBuilder();
        int matchCase = uriMatcher.match(uri); 
        
        // Several cases fall through on purpose, 8 into 7, 4 into 6 and 3 into 5, so the shared
        // table and clause setup is written once.
        switch (matchCase) {
        
        case 2:
            List<String> segment = uri.getPathSegments();
            // Matches jobs/<id>, where path segment 1 is the id.
            build.append("(_ID = " + segment.get(1) + ")");
            break;
         
        case 8:
            
            segment = uri.getPathSegments();
            // No break: control falls into case 7 to pick the join and the defaults.
            build.append("(t3._id = " + segment.get(1) + ")");
            
        case 7:
            
            if(projection==null){
                projection = ScanDataProvider.projection;
            }
            
            if(sortOrder==null){
                sortOrder = "t3._id";
            }
            
            // Each application row is joined to its t2 row through cad4; the outer join keeps rows
            // that have no match.
            dbTable = "t3 LEFT OUTER JOIN t2 ON ( t3.cad4 = t2._id)";
            
        break;
            
        case 4:
            // Example: infections/42 gives (c6 = 0 AND _id = 42) on t2, while
            // infections/alltime/42 skips this step and gives (_id = 42).
            build.append("(c6 = 0 AND ");
            
        case 6:
            
            dbTable = "t2";
            segment = uri.getPathSegments();
            if(build.length()==0)
                build.append("(");
            // Uses the last segment because the id sits at index 1 or 2, depending on the alltime
            // prefix.
            build.append("_id = " + segment.get(segment.size()-1) + ")");
            break;
            
        case 3:
            // The plain infections list filters on c6 = 0, while the alltime list has no filter.
            build.append("(c6 = 0)");
            
        case 5:
            
            dbTable = "t2";
        
        break;
        case 1:
            break;
        default:
            throw new IllegalArgumentException("Invalid URI " + uri);
        }
        
        // The caller's selection is wrapped in parentheses and ANDed, so an OR inside it stays
        // within its own group. When nothing is built, build becomes null and the query asks for
        // all rows.
        if(build.length()>0){
            
            //build any additional search criteria to add in
            if(selection!=null && !selection.isEmpty()){
                build.append(" AND (").append(selection).append(")");
            }
            
        }else if(selection!=null && !selection.isEmpty()){
            build.append(selection);
        }else{
            build = null;
        }

        Cursor cursor = database.queryRows(dbTable, projection, build!=null ? build.toString() : null, selectionArgs, sortOrder);
        
        // Registering the request URI lets observers of that URI get change notifications.
        if(cursor!=null && getContext()!=null)
            cursor.setNotificationUri(getContext().getContentResolver(),uri);
        
        return cursor;
     }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new IllegalAccessError("Update is not allowed.");
    }
}
