package download


/** Holds a download row in EntityCache's memory cache (weakly referenced there). */
class EntityHolder(val entity: DownloadEntity)
