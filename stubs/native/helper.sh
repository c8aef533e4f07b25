#!/bin/sh
# Stand-in for the native tunnel helper that SshTunnel starts from nativeLibraryDir; the real
# helper is outside code and is not part of this app. It reads the config file it is given (its
# last argument), reports each line of it and its size on standard output, and exits.
for config; do :; done
if [ ! -r "$config" ]; then
    echo "helper: cannot read config $config"
    exit 1
fi
echo "helper: started with $# arguments"
while IFS= read -r line || [ -n "$line" ]; do
    echo "helper: config $line"
done < "$config"
echo "helper: read $(wc -l < "$config") lines from $config"
