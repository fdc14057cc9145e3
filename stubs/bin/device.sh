# Shared by the stand-ins for the device's tools: the device folder and its apps.
DEVICE=${STUB_DEVICE:-$(dirname "$0")/../device}

# Prints the apps.txt line of package $1; fails when the device has no such package.
app_line() {
    grep -v '^#' "$DEVICE/apps.txt" | awk -v p="$1" '$1 == p { print; found = 1 } END { exit !found }'
}
