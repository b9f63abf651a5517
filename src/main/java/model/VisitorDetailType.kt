package model

/** A visitor detail that a form answer can update. */
enum class VisitorDetailType {
    VisitorName
}
