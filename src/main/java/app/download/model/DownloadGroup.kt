/*
 * Names a list of download files. Equality compares the lists element by element in order through
 * DownloadFile.equals, so groups holding the same files in a different order are not equal.
 */
package app.download.model

class DownloadGroup(
    val name: String,
    val files: ArrayList<DownloadFile>
){
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is DownloadGroup) return false
        return name == o.name && files == o.files
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + files.hashCode()
        return result
    }

    override fun toString(): String {
        return "DownloadGroup(name=$name, files=$files)"
    }
}
