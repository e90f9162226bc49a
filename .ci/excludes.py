#!/usr/bin/env python3
"""Recomputes pom.xml's Java exclusion list: every .java under src/main/java that compiles (with the
files that compile) is in, the rest out. Usage: python3 .ci/excludes.py [--dry]
Prints the files that newly enter / leave the build. Runs under a lock (one at a time)."""
import subprocess, re, os, sys, fcntl, tempfile
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
lock = open(os.path.join(tempfile.gettempdir(), 'excludes.lock'), 'w'); fcntl.flock(lock, fcntl.LOCK_EX)
d = tempfile.mkdtemp(prefix='fp-', dir='/tmp')
r = subprocess.run(['mvn', '-B', '-q', '-o', '-Dbuild.dir=' + d, 'process-sources'], capture_output=True, text=True)
if r.returncode != 0:
    print('process-sources (aapt / kotlin) failed:\n' + (r.stdout + r.stderr)[-4000:]); sys.exit(1)
subprocess.run(['mvn', '-B', '-q', '-o', 'dependency:build-classpath', '-Dmdep.outputFile=' + d + '/cp.txt', '-DincludeScope=compile'], capture_output=True)
cp = open(d + '/cp.txt').read().strip() + ':' + d + '/classes'
files = sorted(subprocess.check_output("find src/main/java stubs/java -name '*.java'", shell=True, text=True).split())
excluded = set(); out = d + '/jout'
while True:
    cur = [f for f in files if f not in excluded]
    open(d + '/files.txt', 'w').write('\n'.join(cur))
    os.makedirs(out, exist_ok=True)
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '-encoding', 'UTF-8', '-d', out, '-cp', cp,
                        '-sourcepath', d + '/generated-sources/r', '@' + d + '/files.txt'], capture_output=True, text=True)
    bad = set(re.findall(r'^((?:src/main/java|stubs/java)/\S+\.java):\d+: error', r.stderr, re.M))
    if not bad:
        if r.returncode != 0: print(r.stderr[-3000:]); sys.exit(1)
        break
    excluded |= bad
p = 'pom.xml'; s = open(p).read()
a = s.index('<!-- EXCLUDES-BEGIN'); a = s.index('\n', a) + 1
b = s.index('            <!-- EXCLUDES-END')
old = set(re.findall(r'<exclude>(.*?)</exclude>', s[a:b]))
new = set(e.replace('src/main/java/', '').replace('stubs/java/', '') for e in excluded)
for f in sorted(old - new): print('enters:', f)
for f in sorted(new - old): print('leaves:', f)
print(len(files) - len(excluded), 'of', len(files), 'Java files compile')
if '--dry' not in sys.argv:
    s = s[:a] + ''.join('            <exclude>%s</exclude>\n' % e for e in sorted(new)) + s[b:]
    open(p, 'w').write(s)
subprocess.run(['rm', '-rf', d])
