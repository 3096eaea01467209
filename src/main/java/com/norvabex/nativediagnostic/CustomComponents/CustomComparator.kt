/*
 * Orders AppInfo pairs by app name, ignoring case. It orders FileInfo pairs by the SortBy key set
 * at construction, which is name unless the two-argument constructor picks another. Any other
 * pair, including mixed types, compares as equal. compare handles descending order by swapping the
 * arguments, so sortFiles itself only ever compares in ascending order.
 */
package com.norvabex.nativediagnostic.CustomComponents

import com.norvabex.nativediagnostic.models.resolutions.AppInfo
import com.norvabex.nativediagnostic.models.resolutions.FileInfo

class CustomComparator: Comparator<Any> {

    enum class SortBy{
        NAME,
        DATE,
        SIZE
    }
    private var isAscending : Boolean = true
    private var mSortBy : SortBy = SortBy.NAME

    constructor(isAscending : Boolean){
        this.isAscending = isAscending
    }

    constructor(isAscending: Boolean,sortBy: SortBy) {
        this.isAscending = isAscending
        this.mSortBy = sortBy
    }

    override fun compare(o1: Any?, o2: Any?): Int {
        if(o1 is AppInfo && o2 is AppInfo) {
            // The string templates turn a null appName into the text "null", so such an app sorts
            // as that word instead of failing.
            return if (isAscending){
                "${o1.appName}".compareTo("${o2.appName}",true)
            }
            else{
                "${o2.appName}".compareTo("${o1.appName}",true)
            }
        }
        if(o1 is FileInfo && o2 is FileInfo) {
            if(isAscending){
                // sortFiles gives null when either file's name or date is null for the chosen key,
                // and !! then throws a NullPointerException.
                return sortFiles(mSortBy,o1,o2)!!
            }else{
                return sortFiles(mSortBy,o2,o1)!!
            }
        }
        else return 0
    }


    private fun sortFiles(sortType: SortBy, fileInfo1: FileInfo, fileInfo2: FileInfo): Int?{
        return when(sortType){
            SortBy.DATE ->{
                // Dates are compared as case-insensitive text, so the order follows the characters
                // of the stored date strings.
                fileInfo2.createdDate?.let{date ->
                    fileInfo1.createdDate?.compareTo(date,true)
                }
            }
            SortBy.SIZE ->{
                // The return leaves sortFiles directly with the Double comparison; for example,
                // 1.5 against 2.0 gives -1.
                return fileInfo1.fileSizeInDouble.compareTo(fileInfo2.fileSizeInDouble)
            }
            SortBy.NAME ->{
                fileInfo2.fileName?.let { name ->
                    fileInfo1.fileName?.compareTo(name,true)
                }
            }
            else ->{
                fileInfo2.fileName?.let { name ->
                    fileInfo1.fileName?.compareTo(name,true)
                }
            }
        }
    }
}
