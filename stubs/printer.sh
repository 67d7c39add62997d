#!/usr/bin/env bash
# Printer stand-in, not a printer: a local CUPS server whose default queue "PDF" (cups-pdf)
# writes every printed job as a PDF file into ~/PDF of the user who printed (/root/PDF for root).
# Run it as root before printing; Java's print dialog then offers the "PDF" printer.
# cups-bsd brings /usr/bin/lpr, which Java spools its print jobs through.
set -eu
export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq cups cups-bsd printer-driver-cups-pdf >/dev/null
pgrep -x cupsd >/dev/null || cupsd
for i in $(seq 50); do
	lpstat -r 2>/dev/null | grep -q 'is running' && break
	sleep 0.2
done
lpadmin -p PDF -E -v cups-pdf:/ -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd 2>/dev/null
lpadmin -d PDF
