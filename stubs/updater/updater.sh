#!/bin/bash
# Stand-in for the updater tool and its download server. The programmer copies this folder to the
# folder it launches the tool from; the tool offers the version written in the file "version"
# beside it (never the network) and runs until its window is closed (or, with no window tool, until
# its standard input is closed).
v=$(grep -v "^#" "$(dirname "$0")/version" | head -1)
echo "Updater: version $v is available"
if [ -n "$DISPLAY" ] && command -v xmessage >/dev/null; then
    xmessage -center -buttons Close:0 "Updater: version $v is available"
else
    read -r _
fi
exit 0
