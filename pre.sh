#!/bin/sh
TMPDIR=./tmp
OUTDIR=./out
mkdir -p "$TMPDIR" "$OUTDIR"
for F in *.jpg *.png *.tif; do
[ -e "$F" ] || continue
cp "$F" "$TMPDIR/_$F"
