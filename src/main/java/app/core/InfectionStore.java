package app.core;

import android.database.Cursor;

import com.telteno.ufo.Infection;

import java.util.List;

/**
 * Infection storage persistence component.
 */
public interface InfectionStore {

    /**
     * Change a task's state in the persistence layer.
     *
     * @param taskId Task ID.
     * @param state Task state.
     */
    void setStatus(String taskId, int state);

    /**
     * Update options for a Scanner task in the
     * persistence layer.
     *
     * @param sjob Task data.
     */
    void saveOptions(ScanJob sjob);

    /**
     * Store task in the persistence layer.
     *
     * @param job The task to store.
     */
    void saveTask(Task2 job);

    /**
     * Add a new job to persistence layer.
     *
     * @param jobType JobType literal.
     * @param path Scan path.
     * @param force Resume flag.
     * @param scanarchives scanarchives.
     * @return Item insertion row ID.
     */
    long insertJob(int jobType, String path, boolean force, boolean scanarchives);

    /**
     * The status is passed as a String, while setStatus takes an int state.
     */
    int countByStatus(String status);


    /**
     * Returns a unique list of package names for infections in the infection database
     * @return List of infections, can be empty.
     */
    List<String> listPackageNames();


    /**
     * Query infections by file path.
     *
     * @param filepath File path.
     * @return Cursor view collection of matching rows.
     */
    Cursor queryByPath(String filepath);

    /**
     * Get infection's deletion status.
     *
     * @param inspectionid Infection ID.
     * @return Deletion flag.
     */
    boolean isDeleted(long inspectionid);



    /**
     * Remove all infections that share the given file path.
     *
     * @param filepath File path.
     */
    int deleteByPath(String filepath);

    /**
     * Update an infection false positive flag.
     *
     * @param infectionid Infection ID.
     * @param falsepositive False positive flag.
     */
    int markFiltered(long infectionid, boolean falsepositive);

    /**
     * Remove an Infection from the persistence layer.
     *
     * @param infectionid Infection ID.
     */
    void removeById(long infectionid);

    /**
     * Add an malicious item to persistence layer.
     *
     * @param packagename Name of the package for
     * the infection entry.
     * @param jobid Linked job ID.
     * @param inspectionid Infection ID.
     */
    void addInfection(String packagename, String jobid, String alertname, long inspectionid, boolean isfalsepositive, boolean isdeleted, boolean isinstalledpkg, boolean isvisiblepkg);


    /**
     * Insert an Infection to a persistence layer.
     *
     * @param mal Infection object.
     * @param jobid Linked job ID.
     * @return Insertion result.
     */
    long insertInfection(Infection mal, long jobid);

    /**
     * Count items in the persistence layer.
     *
     * @param packagename Name of the package for
     * the infection entry. Can be null.
     * @return Count of infections.
     */
    int countInfectionsFor(String packagename);

    /**
     * Query persistence layer for infections.
     *
     * @param packagenames Names of the packages for
     * the infection entry.
     * @return Cursor view collection of matching rows.
     */
    Cursor queryByPackages(List<String> packagenames);
}
