package track

/** One tracked SDK call (or a sample of calls) as TrackReportTask sends it to the data provider. */
class TrackRecord {
    var api: String = ""
    var level: Int = 0
    var name: String = ""
    var version: Long = 0
    var method: String = ""
    var code: Int = 0
    var specCode: Int = 0
    var bindCost: Long = 0
    var loadCost: Long = 0
    var appPreCost: Long = 0
    var appPostCost: Long = 0
    var servicePreCost: Long = 0
    var servicePostCost: Long = 0
    var runCost: Long = 0
    var totalCost: Long = 0
    var runInternal: Boolean = false
    var loadSysMem: Int = 0
    var loadAppMem: Int = 0
    var loadServiceMem: Int = 0
    var procSysMem: Int = 0
    var procAppMem: Int = 0
    var procServiceMem: Int = 0
    var appProcess: String = ""
    var serviceProcess: String = ""
    var timestamp: Long = 0
    var sample: Int = 1
}
